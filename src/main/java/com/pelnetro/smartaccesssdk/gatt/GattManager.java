/*
 * Keeps one session per scanned BLE device and runs GATT operations on it one at a time.
 * onDeviceFound builds or refreshes sessions, and enqueueRequest queues work and starts a
 * connection if the session has no GATT; the callback object then discovers services, runs setup
 * requests (MTU, then notifications) and only afterwards the caller's queue. A session's
 * isConnected flag marks an operation in flight: processNextRequest sets it before executing, and
 * each completion callback clears it and asks for the next request. Connections that fail before
 * becoming ready are retried a few times; otherwise the listener is told and the queue is dropped.
 */
package com.pelnetro.smartaccesssdk.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelnetro.smartaccesssdk.support.HexUtils;
import com.pelnetro.smartaccesssdk.models.DeviceSession;
import com.pelnetro.smartaccesssdk.models.MacAddress;
import com.pelnetro.smartaccesssdk.request.GattRequest;
import com.pelnetro.smartaccesssdk.request.MtuRequest;
import com.pelnetro.smartaccesssdk.request.NotifyRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

public class GattManager {
    private final String logTag = GattManager.class.getSimpleName();
    /**
     * Main-thread handler used only to delay reconnect attempts after a failed connection.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Sessions stay here until disconnectAll; onDeviceFound matches them by address bytes and
     * findDevice by their current GATT object.
     */
    private List<DeviceSession> devices = new ArrayList<>();

    private GattListener listener;
    /**
     * Setup queue per session, created when services are discovered and removed once empty or when
     * the session is reset; while present it takes precedence over pendingRequests.
     */
    private Map<DeviceSession, Queue<GattRequest>> initRequests = new ConcurrentHashMap<>();
    /**
     * Caller-queued requests; they survive a retried connection and are dropped only on a final
     * disconnect.
     */
    private Map<DeviceSession, Queue<GattRequest>> pendingRequests = new ConcurrentHashMap<>();

    public GattManager(Context context, GattListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Called per scan result: a known address gets a new RSSI sample and payload, an unknown one
     * gets a new session, and either way the timestamp is refreshed and the listener notified, so
     * onDeviceDiscovered fires repeatedly for the same device.
     */
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] payload) {
        byte[] address = new MacAddress(device.getAddress()).getBytes();

        DeviceSession foundDevice = null;
        for (DeviceSession d : devices) {
            if (d.matchesAddress(address)) {
                foundDevice = d;
                break;
            }
        }

        if(foundDevice == null) {
            foundDevice = new DeviceSession(address, device, rssi, payload);
            devices.add(foundDevice);
        } else {
            foundDevice.addRssiSample(rssi);
            foundDevice.setPayload(payload);
        }

        foundDevice.setTimestamp(System.currentTimeMillis());
        listener.onDeviceDiscovered(foundDevice);
    }

    /**
     * Queues a request and tries to run the next one; passing null just triggers processing, which
     * connects the device if it has no GATT yet.
     */
    public void enqueueRequest(DeviceSession device, GattRequest request) {
        Queue<GattRequest> queue = pendingRequests.get(device);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            pendingRequests.put(device, queue);
        }

        if (request != null) {
            queue.offer(request);
        }

        processNextRequest(device);
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log(Log.DEBUG, "onConnectionStateChange : " + newState + ", status : " + status);
            DeviceSession device = findDevice(gatt);
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                case BluetoothProfile.STATE_DISCONNECTING:
                    gatt.close();
                    if (device == null) {
                        break;
                    }

                    // Sampled before resetDevice clears it, because a link that had reached
                    // STATE_CONNECTED must not be retried.
                    boolean wasReady = device.isReady();
                    // Clearing the GATT makes reconnect's connect call open a fresh one, and later
                    // callbacks from the closed object no longer match this session.
                    resetDevice(device);
                    // Retry the connection a limited number of times after a failure
                    if (status != BluetoothGatt.GATT_SUCCESS
                            && device.getMtu() <= 5
                            && !wasReady) {
                        // The session's mtu field counts retries here: starting from 0, failures
                        // bump it 0→1 up to 5→6 with a reconnect 100 ms later each time, and a
                        // failure seen at 6 falls through to onDisconnected, so at most six
                        // retries.
                        device.setMtu(device.getMtu() + 1);
                        mainHandler.postDelayed(() -> reconnect(device), 100);
                    } else {
                        listener.onDisconnected(device);
                        // Resets the retry count so the next connection gets its full number of
                        // attempts.
                        device.setMtu(0);
                        pendingRequests.remove(device);
                    }
                    device.setReady(false);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // A connect event for a GATT with no matching session is ignored.
                    if (device == null) {
                        break;
                    }
                    listener.onConnected(device);
                    // Discovery runs on a new thread; the request queue starts from
                    // onServicesDiscovered, not from here.
                    new Thread(() -> discoverServices(gatt)).start();
                    device.setReady(true);
                    break;
                default:
                    break;
            }
        }

        // Skips discovery when the GATT already holds services, so in that case this call triggers
        // no onServicesDiscovered.
        private void discoverServices(BluetoothGatt gatt) {
            if (gatt.getServices() == null || gatt.getServices().size() == 0) {
                if (!gatt.discoverServices()) {
                    log(Log.ERROR, "There was error on calling discover services");
                }
            }
        }

        private void reconnect(DeviceSession d) {
            connect(d);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery leaves the session connected but with no setup queue and nothing
            // started.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onServicesDiscovered error code:" + status);
                return;
            }

            DeviceSession deviceSession = findDevice(gatt);
            if (deviceSession == null) {
                return;
            }

            // Setup requests are rebuilt on every discovery, so MTU and notifications are applied
            // again on each new connection.
            prepareRequests(deviceSession);
            processNextRequest(deviceSession);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            DeviceSession deviceSession = findDevice(gatt);
            if (deviceSession == null) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onCharacteristicRead error code:" + status);
            } else {
                listener.onCharacteristicValue(deviceSession, characteristic.getUuid(), characteristic.getValue());
            }

            // isConnected is the busy flag; clearing it in each completion callback, success or
            // failure, is what lets the next queued request run.
            deviceSession.setConnected(false);
            processNextRequest(deviceSession);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            DeviceSession deviceSession = findDevice(gatt);
            if (deviceSession == null) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onCharacteristicWrite error code:" + status);
            } else {
                log(Log.DEBUG, "onCharacteristicWrite complete : " + HexUtils.toHex(characteristic.getValue()));
                listener.onCharacteristicWritten(deviceSession, characteristic.getUuid(), characteristic.getValue());
            }

            deviceSession.setConnected(false);
            processNextRequest(deviceSession);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            DeviceSession deviceSession = findDevice(gatt);
            if (deviceSession == null) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onDescriptorRead error code:" + status);
            }

            deviceSession.setConnected(false);
            processNextRequest(deviceSession);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            DeviceSession deviceSession = findDevice(gatt);
            if (deviceSession == null) {
                return;
            }

            // Descriptor writes include those started by NotifyRequest; an error is only logged
            // and setup continues with the next request.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onDescriptorWrite error code:" + status);
            }

            deviceSession.setConnected(false);
            processNextRequest(deviceSession);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            DeviceSession deviceSession = findDevice(gatt);
            if (deviceSession == null) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onReadRemoteRssi error code:" + status);
            }

            // RSSI reads count as queued operations too; the value itself is not passed on.
            deviceSession.setConnected(false);
            processNextRequest(deviceSession);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            DeviceSession deviceSession = findDevice(gatt);
            if (deviceSession == null) {
                return;
            }

            // Notifications are not request completions, so the busy flag is left alone and the
            // queue is not advanced.
            log(Log.DEBUG, "onCharacteristicChanged : " + HexUtils.toHex(characteristic.getValue()));
            listener.onCharacteristicValue(deviceSession, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            DeviceSession deviceSession = findDevice(gatt);
            if (deviceSession == null) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onMtuChanged error code:" + status + ", current mtu: " + mtu);
            } else {
                log(Log.DEBUG, "onMtuChanged new mtu:" + mtu);
            }

            // The listener hears the reported MTU even on failure, and the queue advances either
            // way, so setup moves on to the notify requests.
            listener.onMtuChanged(deviceSession, mtu);

            deviceSession.setConnected(false);
            processNextRequest(deviceSession);
        }
    };

    /**
     * Linear search by each session's current GATT; returns null for callbacks from a GATT that
     * resetDevice cleared or that belongs to no session.
     */
    private DeviceSession findDevice(BluetoothGatt gatt) {
        if(gatt == null) return null;

        for(DeviceSession d : devices) {
            if(gatt.equals(d.getGatt())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Returns the session to its pre-connection state; removing the setup queue makes the next
     * onServicesDiscovered build a fresh one, while pending requests and the mtu field are left
     * for the caller to decide.
     */
    private void resetDevice(DeviceSession d) {
        d.setGatt(null);
        d.setConnected(false);
        d.setVerified(false);
        d.setReady(false);
        initRequests.remove(d);
    }

    /**
     * The outcome arrives in onConnectionStateChange; the returned GATT is stored at once so
     * findDevice can match its callbacks.
     */
    private void connect(DeviceSession d) {
        if(d == null) {
            return;
        }

        BluetoothGatt gatt = d.getGatt();

        // Close any previous connection before connecting again
        if (gatt != null) {
            gatt.close();
        }

        log(Log.DEBUG, "initiatingConnection: " + HexUtils.toHex(d.getAddress()));

        // From API 23 the LE transport is requested explicitly; earlier versions use the default
        // connectGatt overload, both with autoConnect false.
        if (Build.VERSION.SDK_INT >= 23) {
            d.setGatt(d.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE));
        } else {
            d.setGatt(d.getDevice().connectGatt(context, false, gattCallback));
        }
    }

    /**
     * Setup order is MTU first (512 bytes), then one notify request per listener UUID in list
     * order.
     */
    private void prepareRequests(DeviceSession d) {
        Queue<GattRequest> requests = new LinkedBlockingDeque<>();
        requests.add(new MtuRequest(512));
        if(listener.getNotifyUuids() != null) {
            for (UUID uuid : listener.getNotifyUuids()) {
                requests.add(new NotifyRequest(uuid));
            }
        }
        initRequests.put(d, requests);
    }

    /**
     * Runs at most one operation per session; the guards in order are busy, no GATT (start
     * connecting), not ready and no services yet, and each stops here until a later callback calls
     * back in. Synchronized on the manager, so concurrent callers check and set the busy flag one
     * at a time.
     */
    private synchronized void processNextRequest(DeviceSession device) {
        log(Log.DEBUG, "next request");
        
        if (device.isConnected()) {
            log(Log.DEBUG, "Device is currently busy");
            return;
        }

        if (device.getGatt() == null) {
            log(Log.DEBUG, "Gatt not initialized");
            connect(device);
            return;
        }

        if (!device.isReady()) {
            log(Log.DEBUG, "Device not yet connected");
            return;
        }

        if (device.getGatt().getServices() == null || device.getGatt().getServices().size() == 0) {
            log(Log.DEBUG, "Services not yet discovered");
            return;
        }

        // Setup requests run before any queued requests
        Queue<GattRequest> initRequests = this.initRequests.get(device);
        GattRequest request = null;

        if (initRequests != null) {
            request = initRequests.poll();
        }

        // An empty setup queue marks the end of setup: it is removed, onRequestReady fires once,
        // and then the session is marked verified before pending requests are served.
        if (request == null) {
            if (initRequests != null) {
                this.initRequests.remove(device);
                listener.onRequestReady(device);
                device.setVerified(true);
            }

            Queue<GattRequest> pendingRequests = this.pendingRequests.get(device);
            if (pendingRequests != null) {
                request = pendingRequests.poll();
            }

            // Nothing queued: the session stays idle until enqueueRequest is called again.
            if (request == null) {
                return;
            }
        }

        device.setConnected(true);
        // A request that fails to start is dropped, the busy flag cleared and the next one tried
        // at once; recursion depth is bounded by the number of queued requests.
        if (!request.execute(device.getGatt())) {
            log(Log.ERROR, "Request failed: " + request.getClass());
            device.setConnected(false);
            processNextRequest(device);
        } else {
            log(Log.DEBUG, "Request performed: " + request.getClass());
        }
    }

    /**
     * Closes the GATT directly instead of waiting for a disconnect callback, so no retry happens;
     * the listener is told only if the link had become ready, and sessions without a GATT are left
     * untouched.
     */
    public void disconnect(DeviceSession deviceSession) {
        if (deviceSession.getGatt() != null) {
            log(Log.DEBUG, "Trying to close connection");
            deviceSession.getGatt().close();
            if (deviceSession.isReady()) {
                listener.onDisconnected(deviceSession);
            }
            resetDevice(deviceSession);
            deviceSession.setMtu(0);
            pendingRequests.remove(deviceSession);
        }
    }

    /**
     * Disconnects each session, then forgets all sessions and queues; later scan results create
     * new sessions.
     */
    public void disconnectAll() {
        for (DeviceSession deviceSession : devices) {
            disconnect(deviceSession);
        }
        devices.clear();
        initRequests.clear();
        pendingRequests.clear();
    }

    public void log(int level, String message) {

    }

}
