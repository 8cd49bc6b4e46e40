/*
 * Runs the phone side of a Bluetooth LE access exchange: run() takes scan results from a blocking
 * queue and posts each one to a private handler thread. There, processScanResult records
 * per-device RSSI state, tracks the nearest devices and decodes 24-byte manufacturer frames by
 * their version byte and type byte. Replies are 8 clear header bytes plus one 16-byte block
 * encrypted with AesCipher; they are offered to one of two advertise queues or, for
 * connection-mode devices and phones without advertising, written over GATT. The int state (1
 * during an open-button unlock, 5 during calibration, 0 otherwise), the single unlockSession and
 * calibrationSession, and the per-device unlockSessions list decide which frame sendNextFrame
 * builds on each sighting. Timeouts are Runnables posted on the same handler, so run() must have
 * started before startUnlock, startUnlockForDevices or startCalibration is called.
 */
package com.pelnetro.smartaccesssdk;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.pelnetro.smartaccesssdk.errors.AccessControlServiceException;
import com.pelnetro.smartaccesssdk.errors.CalibrationRequiredException;
import com.pelnetro.smartaccesssdk.errors.DeviceNotFoundException;
import com.pelnetro.smartaccesssdk.errors.NoDevicesAvailableException;
import com.pelnetro.smartaccesssdk.errors.TimeOutException;
import com.pelnetro.smartaccesssdk.errors.UnreliableBluetoothCommunicationException;
import com.pelnetro.smartaccesssdk.errors.UnsupportedDeviceException;
import com.pelnetro.smartaccesssdk.gatt.GattListener;
import com.pelnetro.smartaccesssdk.gatt.GattManager;
import com.pelnetro.smartaccesssdk.interfaces.CalibrationCallback;
import com.pelnetro.smartaccesssdk.interfaces.ProximityCallback;
import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback;
import com.pelnetro.smartaccesssdk.logging.LogLevel;
import com.pelnetro.smartaccesssdk.logging.Logger;
import com.pelnetro.smartaccesssdk.models.AdvertiseRequest;
import com.pelnetro.smartaccesssdk.models.BleDeviceInfo;
import com.pelnetro.smartaccesssdk.models.CalibrationResult;
import com.pelnetro.smartaccesssdk.models.ConnectionState;
import com.pelnetro.smartaccesssdk.models.DeviceSession;
import com.pelnetro.smartaccesssdk.models.MacAddress;
import com.pelnetro.smartaccesssdk.models.SignalHistory;
import com.pelnetro.smartaccesssdk.models.payload.AccessLimits;
import com.pelnetro.smartaccesssdk.models.payload.CalibrationSettings;
import com.pelnetro.smartaccesssdk.models.payload.TimeoutSettings;
import com.pelnetro.smartaccesssdk.request.WriteRequest;
import com.pelnetro.smartaccesssdk.support.AesCipher;
import com.pelnetro.smartaccesssdk.support.BleSupport;
import com.pelnetro.smartaccesssdk.support.BleUuids;
import com.pelnetro.smartaccesssdk.support.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan processing and every timer callback run on the handler thread created in run(). The
 * package-private start, cancel and setter methods touch the same fields from whatever thread
 * calls them.
 */
public class AccessLogicMachine implements Runnable {
    /**
     * First two bytes of every frame built here. Incoming frames are not checked against it; only
     * packet[2] (version) and packet[3] (type) are read.
     */
    private static final byte[] FRAME_HEADER = {0x42, 0x27};
    private final static byte FRAME_VERSION0 = 0;
    private final static byte FRAME_VERSION1 = 1;

    /**
     * Type codes read from packet[3] of incoming frames. Calibration 0x21 and the acks 0x10 to
     * 0x12 are known to both versions, while 0x16 is known only to version 1.
     */
    private final static byte FRAME_CALIBRATION = 0x21;
    private final static byte FRAME_REGISTRATION_ACK = 0x10;
    private final static byte FRAME_OPEN_BEACON_ACK = 0x11;
    private final static byte FRAME_PROXIMITY_ACK = 0x12;
    private final static byte FRAME_TAP_TO_ACCESS_ACK = 0x16;
    /**
     * Matched against byte 2 of incoming frames and stored per connection, so later outgoing
     * frames use the same layout as the device's last frame.
     */
    private final static byte VERSION0 = 0;
    private final static byte VERSION1 = 1;

    /**
     * Type bytes written at offset 3 of outgoing frames. Both registration types are 0x20 and
     * proximity is 0x14, while the open frames write 0x13 inline and the tap-to-access frame
     * writes 21 inline.
     */
    private final static byte FRAME0_REGISTRATION_OPT = 0x20;

    private final static byte FRAME1_REGISTRATION_OPT = 0x20;
    private final static byte FRAME1_PROXIMITY_OPT    = 0x14;
    /**
     * Type of the bare 4-byte request that starts a connection-mode unlock over GATT.
     */
    private final static byte FRAME_TRANSACTION_START_REQ = 0x30;
    // Header, version, type and reserved bytes precede the encrypted block
    private final static int MIN_FRAME_LENGTH = 8;
    /**
     * Decrypted blocks shorter than this are rejected before parsing, because every handler reads
     * indexes up to 15.
     */
    private final static int DECRYPTED_BLOCK_LENGTH = 16;

    /**
     * Time the last scan result was handled. onUnlockSearchTimeout compares it with DEVICE_TIMEOUT
     * to tell "no scans at all" apart from "scans, but not the wanted device".
     */
    private volatile long lastScanTime;
    /**
     * Created in startWorkerThread from run() and null until then, so every method that posts or
     * removes callbacks depends on run() having started.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    /**
     * Nearest device after the hysteresis in updateClosestDevice. Only this device receives
     * proximity frames, and it is the preferred unlock target.
     */
    private BleDeviceInfo closestDevice;
    /**
     * Loaded from calibrationStore at construction, replaced by finishCalibration and cleared by
     * clearCalibrationData. While it is null, "calibrated_only" throws and
     * "calibrated_over_default" falls back to rssiConfig.
     */
    private CalibrationResult calibrationResult;
    /**
     * calibrationTimeout fires 20 s after a calibration round starts; calibrationSearchTimeout
     * fires 1 s after startCalibration finds its device not visible.
     */
    private Runnable calibrationTimeout;
    private Runnable calibrationSearchTimeout;
    /**
     * ackTimeout fires 8 s after an unlock device is picked; unlockSearchTimeout fires 1 s after
     * an unlock starts with no candidate visible.
     */
    private Runnable ackTimeout;
    private Runnable unlockSearchTimeout;
    /**
     * At most one pending calibration and one open-button unlock. onDeviceSeen checks the unlock
     * session first, so a calibration waiting for its device is not started while an unlock is
     * pending.
     */
    private CalibrationRequest calibrationSession;
    private UnlockRequest unlockSession;
    /**
     * Timer-backed requests created by startUnlockTimer for proximity and tap access, independent
     * of unlockSession. They are looked up linearly by device address.
     */
    private final List<UnlockRequest> unlockSessions = new ArrayList<>();

    // Devices not seen for this long are ignored
    private static final long DEVICE_TIMEOUT = 15000;
    private final CalibrationStore calibrationStore;

    /**
     * Assigned in the constructor before createConnectionManager runs, because the GattManager is
     * built with this listener.
     */
    private GattListener connectionCallbacks;
    /**
     * Net count of calls on which the nearest device disagreed with closestDevice; reset to 0
     * whenever closestDevice is replaced.
     */
    private int closestCounter;
    // tap to access access devices
    private BleDeviceInfo tapClosestDevice;
    /**
     * Second nearest device by latest RSSI, never equal to tapClosestDevice. Tap frames meant for
     * it go to sendQueueChannel2.
     */
    private BleDeviceInfo tapRunnerUpDevice;
    /**
     * Notified on every proximity or tap ack that is not treated as a repeat; may be null, which
     * each caller checks.
     */
    private ProximityCallback proximityCallback;

    // device, time
    private ConcurrentHashMap<MacAddress, Long> lastProximityTimes = new ConcurrentHashMap<>();
    /**
     * Passed as the first argument of every AesCipher call, alongside the device key taken from
     * getDevEncryptionKey.
     */
    private final byte[] encryptionKey = HexUtils.fromHex("");
    /**
     * Its value, cast to a byte, is the first plaintext byte of every version 0 frame; keyByteTwo
     * supplies the second.
     */
    private int keyByteOne() {
        return Integer.parseInt("".split("")[0]);
    }

    private int keyByteTwo() {
        return Integer.parseInt("".split("")[1]);
    }

    /**
     * One ConnectionState per address, created on the first accepted scan sighting in
     * updateDeviceState. GATT callbacks only attach sessions to existing entries, so a device must
     * be scanned before it can be served over a connection.
     */
    private ConcurrentHashMap<MacAddress, ConnectionState> deviceStates = new ConcurrentHashMap<>();
    /**
     * 0 when no session is active, 1 while an open-button unlock runs, and 5 during calibration.
     * sendNextFrame tests 1 before 5 and falls through to proximity and tap handling otherwise.
     */
    private volatile int state;
    private AccessEventReporter analytics;
    /**
     * Never null, since setErrorParameters replaces null with a default. Supplies the enable flags
     * and the timeout in seconds for proximity and tap unlock timers.
     */
    private TimeoutSettings errorParameters = new TimeoutSettings();
    /**
     * Drained only by run(); the two send queues are only offered to from this class.
     */
    private LinkedBlockingQueue<ScanResult> scanQueue;
    private LinkedBlockingQueue<AdvertiseRequest> sendQueue;
    private LinkedBlockingQueue<AdvertiseRequest> sendQueueChannel2;
    private GattManager connectionManager;
    private AccessPointList deviceRegistry;
    private DeviceStateListener deviceStateListener;
    private Logger logger;
    /**
     * Default reference readings. sendNextFrame skips proximity and tap handling while this is
     * null, and "default_only" reads it directly.
     */
    private CalibrationSettings rssiConfig;
    /**
     * Added to the expected RSSI in tap-to-access frames; stays -5 until setRssiThresholds
     * supplies getOffsetTapToAccess.
     */
    private int rssiOffset = -5;
    /**
     * When set, onUnlockDeviceFound refuses devices that isDeviceInRange rejects.
     */
    private AccessLimits rssiThresholds;

    /**
     * Only wires up dependencies. No thread is started here, and handler stays null until run().
     */
    AccessLogicMachine(
        Context context,
        LinkedBlockingQueue<ScanResult> scanQueue,
        LinkedBlockingQueue<AdvertiseRequest> sendQueue,
        LinkedBlockingQueue<AdvertiseRequest> sendQueueChannel2,
        AccessPointList deviceRegistry,
        AccessEventReporter analytics,
        Logger logger,
        CalibrationStore calibrationStore,
        DeviceStateListener deviceStateListener
    ) {
        // Each timeout is one fixed Runnable instance, so the handler.removeCallbacks calls
        // elsewhere cancel exactly the instance that postDelayed scheduled.
        this.unlockSearchTimeout = () -> AccessLogicMachine.this.onUnlockSearchTimeout();
        this.ackTimeout = () -> AccessLogicMachine.this.onAckTimeout();
        this.calibrationSearchTimeout = () -> AccessLogicMachine.this.onCalibrationSearchTimeout();
        this.calibrationTimeout = () -> AccessLogicMachine.this.onCalibrationTimeout();
        this.connectionCallbacks = new GattListener() {
            @Override
            public List<UUID> getNotifyUuids() {
                // Subscribes only to the notify characteristic; frames from the device then arrive
                // through onCharacteristicValue.
                List<UUID> characteristics = new ArrayList<>();
                characteristics.add(BleUuids.notifyCharacteristic);
                return characteristics;
            }

            @Override
            public void onConnected(DeviceSession session) {
                AccessLogicMachine.this.logger.log(
                    "AccessLogicMachine",
                    LogLevel.DEBUG,
                    "onDeviceConnected: " + HexUtils.toHex(session.getAddress())
                );
            }

            @Override
            public void onDisconnected(DeviceSession session) {
                AccessLogicMachine.this.logger.log(
                    "AccessLogicMachine",
                    LogLevel.DEBUG,
                    "onDeviceDisconnected: " + HexUtils.toHex(session.getAddress())
                );
            }

            @Override
            public void onRequestReady(DeviceSession session) {
                AccessLogicMachine.this.logger.log(
                    "AccessLogicMachine",
                    LogLevel.DEBUG,
                    "onDeviceReady: " + HexUtils.toHex(session.getAddress())
                );
            }

            @Override
            public void onDeviceDiscovered(DeviceSession session) {
                // Only attaches the session to a state the scan path already created; an address
                // that has never been scanned gets no session.
                MacAddress address = new MacAddress(session.getAddress());
                ConnectionState state = AccessLogicMachine.this.deviceStates.get(address);
                if (state != null) {
                    state.setSession(session);
                }

            }

            @Override
            public void onCharacteristicWritten(DeviceSession session, UUID characteristic, byte[] packet) {
            }

            @Override
            public void onCharacteristicValue(DeviceSession session, UUID characteristic, byte[] packet) {
                // Anything shorter than MIN_FRAME_LENGTH cannot be parsed, so the link is dropped
                // instead.
                if (packet == null || packet.length < MIN_FRAME_LENGTH) {
                    AccessLogicMachine.this.connectionManager.disconnect(session);
                    return;
                }
                AccessLogicMachine.this.logger.log(
                    "AccessLogicMachine",
                    LogLevel.DEBUG,
                    "RX Conn: Device: " + session.getDevice().getAddress() + " Data: " + HexUtils.toHex(packet)
                );
                MacAddress addr = new MacAddress(session.getAddress());
                // Both the registry entry and the scan-created state are required. A connection to
                // an unknown or never-scanned device is closed by the outer else branch.
                BleDeviceInfo device = AccessLogicMachine.this.deviceRegistry.findByKey(addr);
                ConnectionState connectionState = AccessLogicMachine.this.deviceStates.get(addr);
                if (device != null && connectionState != null) {
                    // Stored so that the open frame written back on this connection uses the same
                    // version as the frame just received.
                    byte version = packet[2];
                    connectionState.setMode(version);

                    // Frames are dispatched with rssi passed as null. Unlike the scan path, an
                    // unsupported version or type only ends handling here: the link is not closed
                    // and the device is not marked unconnected.
                    try {
                        switch(version) {
                            case VERSION0:
                                AccessLogicMachine.this.dispatchFrameV0(device, packet, null);
                                break;
                            case VERSION1:
                                AccessLogicMachine.this.dispatchFrameV1(device, packet, null);
                                break;
                            default:
                                AccessLogicMachine.this.logger.log(
                                    "AccessLogicMachine", LogLevel.ERROR,
                                    "Connection: onDataReceived: Unknown frame format version received : " + String.format("",
                                    new Object[]{version})
                                );
                                throw UnsupportedDeviceException.forFrameVersion(version);
                        }
                    } catch (UnsupportedDeviceException e) {
                        return;
                    }

                    // During an open-button unlock, each notification from the chosen device is
                    // answered by writing a fresh open frame over GATT. With no unlock running the
                    // connection is closed, while an unlock aimed at another device leaves this
                    // connection open.
                    if (AccessLogicMachine.this.state == 1 && AccessLogicMachine.this.unlockSession != null) {
                        if (device == AccessLogicMachine.this.unlockSession.getDevice()) {
                            int rssiFloor;
                            try {
                                // Expected RSSI plus the device's floor is the threshold carried
                                // in the frame: expected -55 with floor -10 gives -65, which is
                                // written as 65. Any failure, such as missing calibration under
                                // calibrated_only, skips the write.
                                rssiFloor = AccessLogicMachine.this.calculateExpectedRssi(device, device.getCalibrationMode());
                                rssiFloor += device.getRssiFloor();
                            } catch (Exception e) {
                                return;
                            }

                            byte mode = connectionState.getMode();
                            switch(mode) {
                                case VERSION0:
                                    AccessLogicMachine.this.connectionManager.enqueueRequest(session, new WriteRequest(BleUuids.writeCharacteristic, AccessLogicMachine.this.buildOpenFrameV0(device.getMobileId(), device, connectionState.getRssiHistory(), rssiFloor, AccessLogicMachine.this.unlockSession.getType())));
                                    break;
                                case VERSION1:
                                    AccessLogicMachine.this.connectionManager.enqueueRequest(session, new WriteRequest(BleUuids.writeCharacteristic, AccessLogicMachine.this.buildOpenFrameV1(device.getMobileId(), device, connectionState.getRssiHistory(), rssiFloor, AccessLogicMachine.this.unlockSession.getType())));
                            }

                            return;
                        }
                    } else {
                        AccessLogicMachine.this.connectionManager.disconnect(session);
                    }

                } else {
                    AccessLogicMachine.this.connectionManager.disconnect(session);
                }
            }
        };
        this.logger = logger;
        this.analytics = analytics;
        this.scanQueue = scanQueue;
        this.sendQueue = sendQueue;
        this.sendQueueChannel2 = sendQueueChannel2;
        this.deviceRegistry = deviceRegistry;
        // Must come after connectionCallbacks is assigned above, since that field is handed to the
        // GattManager here and would still be null otherwise.
        this.connectionManager = this.createConnectionManager(context);
        this.calibrationStore = calibrationStore;
        this.deviceStateListener = deviceStateListener;
        // Restores a stored calibration, so calibrated reference types work without a new
        // calibration run.
        this.calibrationResult = calibrationStore.getCalibrationResult();
    }

    /**
     * Predicts the RSSI the phone should see from the device: the phone-side reading minus the gap
     * between the reference reading and this device's calibration average. With rxDev -60, rxRef
     * -55 and calRssiAverage -50 the result is -60 - (-55 - -50) = -55. Without a result,
     * calibrated_only throws CalibrationRequiredException and calibrated_over_default falls back
     * to rssiConfig, which must then be set; any other string throws IllegalArgumentException.
     */
    private int calculateExpectedRssi(BleDeviceInfo device, String rssiReferenceType) {
        int phoneRxDevRssi = 0;
        int avgRxRefRssi = 0;
        switch(rssiReferenceType) {
            case "calibrated_only":
                if (this.calibrationResult == null) {
                    throw new CalibrationRequiredException();
                }

                phoneRxDevRssi = this.calibrationResult.getRxDevRssi();
                avgRxRefRssi = this.calibrationResult.getRxRefRssi();
                break;
            case "default_only":
                phoneRxDevRssi = this.rssiConfig.getDefaultRxDevRssi();
                avgRxRefRssi = this.rssiConfig.getAvgRxRefRssi();
                break;
            case "calibrated_over_default":
                if (this.calibrationResult == null) {
                    phoneRxDevRssi = this.rssiConfig.getDefaultRxDevRssi();
                    avgRxRefRssi = this.rssiConfig.getAvgRxRefRssi();
                    break;
                }

                phoneRxDevRssi = this.calibrationResult.getRxDevRssi();
                avgRxRefRssi = this.calibrationResult.getRxRefRssi();
                break;
            default:
                throw new IllegalArgumentException("Internal Error. Invalid rssiReferenceType");
        }

        return phoneRxDevRssi - (avgRxRefRssi - device.getCalRssiAverage());
    }

    /**
     * Wraps the frame as manufacturer data under id 89 and offers it to the main advertise queue,
     * with the timeout in milliseconds (callers pass 6000). Returns the request so an unlock
     * session can keep it, or null when the frame builder failed.
     */
    private AdvertiseRequest queueFrame(byte[] frame, long timeout) {
        // A frame that could not be built is not sent.
        if (frame == null) {
            return null;
        }
        AdvertiseData data = (new AdvertiseData.Builder()).addManufacturerData(89, frame).build();
        this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "sendFrame: " + HexUtils.toHex(frame) + ", time:" + timeout);
        AdvertiseRequest request = new AdvertiseRequest(data, timeout);
        this.sendQueue.offer(request);
        return request;
    }

    /**
     * Called for each accepted scan sighting: adds the RSSI sample, stamps the time and re-arms a
     * 15 s expiry. Because the previous expiry is removed before the new one is posted,
     * removeExpiredUnlock runs only after DEVICE_TIMEOUT passes without a sighting. The listener
     * hears about every update.
     */
    private ConnectionState updateDeviceState(BleDeviceInfo device, int currentRssi) {
        ConnectionState state = this.deviceStates.get(device.getAddress());
        if (state == null) {
            state = new ConnectionState();
            // Created once per state object, so the removeCallbacks call below always targets the
            // same Runnable.
            state.setTimeoutCallback(() -> AccessLogicMachine.this.removeExpiredUnlock(device));
            this.deviceStates.put(device.getAddress(), state);
        }
        state.addRssiSample(currentRssi);
        state.setTimestamp(System.currentTimeMillis());
        this.handler.removeCallbacks(state.getTimeoutCallback());
        this.handler.postDelayed(state.getTimeoutCallback(), DEVICE_TIMEOUT);
        this.deviceStateListener.onDeviceStateUpdated(device, state);
        return state;
    }

    /**
     * Compares addresses with equals rather than comparing object identity, and returns the first
     * match.
     */
    private UnlockRequest findUnlockSession(BleDeviceInfo device) {
        for (UnlockRequest session : this.unlockSessions) {
            if (session.getDevice().getAddress().equals(device.getAddress())) {
                return session;
            }
        }
        return null;
    }

    /**
     * Registers a per-device proximity or tap request with type 0 and starts capturing logs into
     * it; after timeout ms, checkAckTimeout fails it unless it is finished or gone. Its failure
     * handler sends the captured logs as an error report. It drops the request only when the
     * device has not been seen for DEVICE_TIMEOUT; otherwise the request stays listed, blocking
     * new timers for that device, until sendNextFrame or removeExpiredUnlock finds its createdAt
     * plus timeout passed.
     */
    private UnlockRequest startUnlockTimer(BleDeviceInfo device, String method, long timeout) {
        AccessPointList list = new AccessPointList();
        list.add(device);
        UnlockRequest request = new UnlockRequest(
            list,
            method,
            timeout,
            (byte) 0,
            new UnlockCallback() {
                @Override
                public void onDeviceFound(@NonNull String id, @NonNull String tag) {
                }

                @Override
                public void onSuccess(@NonNull String reader, @NonNull String tag, byte originatedBy) {
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                    UnlockRequest session = AccessLogicMachine.this.findUnlockSession(device);
                    if (session == null) {
                        return;
                    }

                    AccessLogicMachine.this.logger.stopCapture(session.getLogSink());
                    try {
                        // JSON errors are swallowed, so a failed report never prevents the removal
                        // check below.
                        JSONArray transactionAttempts = new JSONArray(session.getLogSink().getLogs());
                        JSONObject totalData = new JSONObject();
                        totalData.put("logs", transactionAttempts);
                        JSONObject data = new JSONObject();
                        data.put("additionalInfo", totalData.toString());
                        data.put("method", session.getMethod());
                        data.put("type", exception.getClass().getSimpleName());
                        data.put("deviceSerialNumber", session.getDevice().getName());
                        AccessLogicMachine.this.analytics.sendSdkLog("error", "access", 1, data);
                    } catch (JSONException  e) {}

                    if (AccessLogicMachine.this.findNearestDevice(list) == null) {
                        AccessLogicMachine.this.removeUnlockSession(device);
                    }
                }
            });
        request.setDevice(device);
        this.unlockSessions.add(request);
        this.logger.startCapture(request.getLogSink());
        this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "Started " + method + " timer for " + device.describe());
        this.handler.postDelayed(() -> {
            AccessLogicMachine.this.checkAckTimeout(request);
        }, timeout);
        return request;
    }

    /**
     * Runs after every accepted sighting. A pending unlock picks this device when it is in the
     * session's list and either nothing was picked yet, or the session is silent and this device
     * has replaced the current pick as closestDevice. Otherwise, a calibration whose round has not
     * begun starts once its device shows up. Finally a device gets its next frame, so with
     * advertising one frame is queued per sighting.
     */
    private void onDeviceSeen(BleDeviceInfo device, ConnectionState connectionState) {
        if (this.unlockSession != null) {
            if (this.unlockSession.getDevices().contains(device)
                    && (this.unlockSession.getDevice() == null || (
                            this.unlockSession.isSilent()
                            && this.unlockSession.getDevice() != device
                            && device == this.closestDevice
                            && this.unlockSession.getDevices().contains(device)))) {
                this.onUnlockDeviceFound(device);
            }
        } else if (this.calibrationSession != null) {
            if (!this.calibrationSession.isCalibrationEnabled() && this.calibrationSession.getDevice() == device) {
                this.startCalibrationRound();
            }
        }

        // isConnected is set by processScanResult after a frame of known version and type was
        // dispatched, so devices sending unsupported frames get no advertisements.
        if (this.isAdvertisingSupported() && !device.isConnModeOnly() && connectionState.isConnected()) {
            this.sendNextFrame(device, connectionState);
        }
    }

    /**
     * Version 0 calibration frame. Bytes 8 to 23 are decrypted with the device key, and a packet
     * shorter than 24 bytes is zero-padded by copyOfRange. Layout read: [2] current, [3] the
     * overflow argument, [4] previous, [5] status, [1] and [0] RF samples, [6..7] a little-endian
     * 16-bit id, then four sample pairs in 8..15.
     */
    private void handleCalibrationBeaconV0(BleDeviceInfo device, byte[] packet, Integer rssi) {

        ConnectionState connectionState = AccessLogicMachine.this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        this.updateBeaconState(connectionState, decrypted[2], decrypted[4], decrypted[5], decrypted[3]);

        // RF RSSI Samples
        connectionState.setSamples(new int[]{decrypted[1], decrypted[0]});

        // Little-endian 16-bit id compared with the low 16 bits of mobileId, so mobileId 0x12345
        // matches [6]=0x45 and [7]=0x23. A mismatch ends handling, but only after the beacon state
        // was already updated.
        int hwid = ((decrypted[7] & 0xFF) << 8) | (decrypted[6] & 0xFF);
        if (hwid != (device.getMobileId() & 0xFFFF)) {
            return;
        }

        this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "processCalibrationBeaconV0: got from " + device.getAddress());
        // Samples are taken only for the device under calibration, and only when the history's
        // current value differs from its previous value.
        if (this.calibrationSession != null
                && device.equals(this.calibrationSession.getDevice())
                && connectionState.getRssiHistory().getCurrentValue() != connectionState.getRssiHistory().getPreviousValue()) {
            List<Integer> phoneSamples = new ArrayList<>();
            List<Integer> electronicsSamples = new ArrayList<>();
            // i runs 9, 11, 13, 15, pairing bytes (8,9) through (14,15). The even byte is a phone
            // sample and the odd byte an electronics sample, each read as a signed value. The
            // length test always holds once the 16-byte check has passed.
            for (int i = 9; decrypted.length >= i && i <= 15; i = i+2) {
                phoneSamples.add((int) (decrypted[i - 1]));
                electronicsSamples.add((int) (decrypted[i]));
            }

            // When processPhoneRssi returns true the calibration is completed, reported and
            // stored.
            if (this.calibrationSession
                    .processPhoneRssi(rssi, phoneSamples, electronicsSamples)) {
                this.finishCalibration();
            }
        }
    }

    /**
     * Stores the current value unsigned, so 0xC4 becomes 196. The previous and status bytes go to
     * parseFlags, and their unsigned sum becomes the override value, ranging 0 to 510: 0xF0 and
     * 0x20 give 272. Frame builders send that sum back as two little-endian bytes, 272 becoming
     * 0x10 then 0x01.
     */
    private void updateBeaconState(ConnectionState connectionState, byte currentRssi, byte previousRssi, byte status, byte overflow) {
        SignalHistory history = connectionState.getRssiHistory();

        history.setCurrentValue(currentRssi & 0xFF);
        history.parseFlags(new byte[]{previousRssi, status});

        int overrideValue = (previousRssi & 0xFF) + (status & 0xFF);
        history.setOverrideValue(overrideValue);
    }

    /**
     * Fails the request when no acknowledgement arrived before its timer ran out.
     */
    private void checkAckTimeout(UnlockRequest request) {
        // The failure goes through the request's own callback, which for startUnlockTimer requests
        // reports it and may remove it from the list.
        if (!this.unlockSessions.contains(request) || request.isFinished()) {
            return;
        }

        request.getCallback().onFailure(new TimeOutException("Timed out getting acknowledgment"));
    }

    /**
     * Layout shared by all frame builders: FRAME_HEADER, version, type, four zero bytes, then the
     * first 16 bytes of the encrypted plaintext, 24 bytes in all. Version 0 registration
     * plaintext: the two key bytes, the current value, the override value low then high, three
     * zero bytes and the address bytes. Returns null when writing or encryption fails.
     */
    private byte[] buildRegistrationFrameV0(int mobileId, BleDeviceInfo device, SignalHistory rssiHistory) {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        try {
            cmd.write(FRAME_HEADER);
            cmd.write(FRAME_VERSION0);
            cmd.write(FRAME0_REGISTRATION_OPT);
            cmd.write(new byte[4]);

            ByteArrayOutputStream encryptedCmd = new ByteArrayOutputStream();
            encryptedCmd.write(new byte[]{(byte) this.keyByteOne(), (byte) this.keyByteTwo()});
            encryptedCmd.write(new byte[]{(byte)rssiHistory.getCurrentValue(), (byte) (rssiHistory.getOverrideValue() & 0xFF), (byte) ((rssiHistory.getOverrideValue() >> 8) & 0xFF)});
            encryptedCmd.write(new byte[]{});
            encryptedCmd.write(new byte[3]);
            encryptedCmd.write(device.getAddress().getBytes());


            byte[] encrypted = this.encrypt(encryptedCmd.toByteArray(), HexUtils.fromHex(device.getDevEncryptionKey()));
            // copyOfRange keeps the first 16 ciphertext bytes and zero-pads a shorter result. The
            // frame is therefore always 24 bytes, matching the 8..24 window that the receive side
            // decrypts.
            cmd.write(Arrays.copyOfRange(encrypted, 0, 16));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return cmd.toByteArray();

    }

    /**
     * Same layout as the registration frame but with type 0x14. After the history bytes come the
     * expected-RSSI byte, a zero byte, the byte 5 and the address. Also used for version 0
     * tap-to-access frames, where deviceRssi already includes rssiOffset.
     */
    private byte[] buildProximityFrameV0(int mobileId, BleDeviceInfo device, SignalHistory rssiHistory, int deviceRssi) {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        try {
            cmd.write(FRAME_HEADER);
            cmd.write(FRAME_VERSION0);
            cmd.write(FRAME1_PROXIMITY_OPT);
            cmd.write(new byte[4]);

            ByteArrayOutputStream encryptedCmd = new ByteArrayOutputStream();
            encryptedCmd.write(new byte[]{(byte) this.keyByteOne(), (byte) this.keyByteTwo()});
            encryptedCmd.write(new byte[]{(byte)rssiHistory.getCurrentValue(), (byte) (rssiHistory.getOverrideValue() & 0xFF), (byte) ((rssiHistory.getOverrideValue() >> 8) & 0xFF)});
            encryptedCmd.write(new byte[]{});
            // RSSI Offset
            encryptedCmd.write(Math.abs(Math.max(deviceRssi, -127)));
            encryptedCmd.write(0);
            // Length of address
            encryptedCmd.write(5);
            encryptedCmd.write(device.getAddress().getBytes());

            byte[] encrypted = this.encrypt(encryptedCmd.toByteArray(), HexUtils.fromHex(device.getDevEncryptionKey()));
            cmd.write(Arrays.copyOfRange(encrypted, 0, 16));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return cmd.toByteArray();

    }

    /**
     * Open request for the unlock session, with type 0x13. After the expected-RSSI byte comes the
     * session's client type, in the slot where proximity frames put zero.
     */
    private byte[] buildOpenFrameV0(int mobileId, BleDeviceInfo device, SignalHistory rssiHistory, int bleDeviceRssi, byte type) {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        try {
            cmd.write(FRAME_HEADER);
            cmd.write(FRAME_VERSION0);
            cmd.write(0x13);
            cmd.write(new byte[4]);

            ByteArrayOutputStream encryptedCmd = new ByteArrayOutputStream();
            encryptedCmd.write(new byte[]{(byte) this.keyByteOne(), (byte) this.keyByteTwo()});
            encryptedCmd.write(new byte[]{(byte)rssiHistory.getCurrentValue(), (byte) (rssiHistory.getOverrideValue() & 0xFF), (byte) ((rssiHistory.getOverrideValue() >> 8) & 0xFF)});
            encryptedCmd.write(new byte[]{});
            // RSSI Offset
            encryptedCmd.write(Math.abs(Math.max(bleDeviceRssi, -127)));
            // client type
            encryptedCmd.write(type);
            // Length of address
            encryptedCmd.write(5);
            // Address
            encryptedCmd.write(device.getAddress().getBytes());

            byte[] encrypted = this.encrypt(encryptedCmd.toByteArray(), HexUtils.fromHex(device.getDevEncryptionKey()));
            cmd.write(Arrays.copyOfRange(encrypted, 0, 16));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return cmd.toByteArray();

    }

    /**
     * Appends 16 zero bytes to the ciphertext before calling AesCipher.decrypt, then copies any
     * result whose length is not a multiple of 16 into a 16-byte block (10 bytes become 10 plus
     * six zeros). If the cipher throws, the error is logged and null returned, and each caller
     * drops the frame through its null-or-short check.
     */
    private byte[] decrypt(byte[] data, byte[] key) {
        byte[] decrypted = new byte[data.length + 16];
        System.arraycopy(data, 0, decrypted, 0, data.length);

        byte[] decryptedByte = null;
        try {
            decryptedByte = AesCipher.decrypt(this.encryptionKey, key, decrypted);
            if (decryptedByte.length % 16 != 0) {
                byte[] bytesPlusLength = new byte[16];
                System.arraycopy(decryptedByte, 0, bytesPlusLength, 0, decryptedByte.length);
                decryptedByte = bytesPlusLength;
            }
        } catch (Exception e) {
            this.logger.log("AccessLogicMachine", LogLevel.ERROR, "Decryption error: " + e.toString());
        }

        return decryptedByte;
    }

    /**
     * @return expected tap rssi for the device, based on the given reference type.
     */
    private int calculateExpectedTapRssi(BleDeviceInfo device, String rssiReferenceType) {
        // Same shape as calculateExpectedRssi on the transmit side: txDev -58, txRef -50 and
        // txRssiAverage -48 give -58 - (-50 - -48) = -56. The same rules apply for missing
        // calibration and unknown reference types.
        int txDevRssi = 0;
        int txRefRssi = 0;
        switch (rssiReferenceType) {
            case "calibrated_only":
                if (this.calibrationResult == null) {
                    throw new CalibrationRequiredException();
                }

                txDevRssi = this.calibrationResult.getTxDevRssi();
                txRefRssi = this.calibrationResult.getTxRefRssi();
                break;
            case "default_only":
                txDevRssi = this.rssiConfig.getDefaultTxDevRssi();
                txRefRssi = this.rssiConfig.getAvgTxRefRssi();
                break;
            case "calibrated_over_default":
                if (this.calibrationResult == null) {
                    txDevRssi = this.rssiConfig.getDefaultTxDevRssi();
                    txRefRssi = this.rssiConfig.getAvgTxRefRssi();
                } else {
                    txDevRssi = this.calibrationResult.getTxDevRssi();
                    txRefRssi = this.calibrationResult.getTxRefRssi();
                }
                break;
            default:
                throw new IllegalArgumentException("Internal Error. Invalid rssiReferenceType");
        }

        return txDevRssi - (txRefRssi - device.getTxRssiAverage());
    }

    /**
     * Same wrapping as queueFrame but onto sendQueueChannel2, for the tap runner-up device. There
     * is no null check, so callers must pass a built frame; sendNextFrame checks payload first.
     */
    private AdvertiseRequest queueFrameOnChannel2(byte[] frame, long timeout) {
        AdvertiseData data = (new AdvertiseData.Builder()).addManufacturerData(89, frame).build();
        this.logger.log(
            "AccessLogicMachine",
            LogLevel.DEBUG,
            "sendFrame channel2: " + HexUtils.toHex(frame) + ", time:" + timeout
        );
        AdvertiseRequest request = new AdvertiseRequest(data, timeout);
        this.sendQueueChannel2.offer(request);
        return request;
    }

    /**
     * The anonymous subclass's log override only forwards to super, so it behaves like a
     * GattManager bound to connectionCallbacks.
     */
    private GattManager createConnectionManager(Context context) {
        return new GattManager(context, this.connectionCallbacks) {
            @Override
            public void log(int level, String message) {
                super.log(level, message);
            }
        };
    }

    /**
     * Handles one scan result on the handler thread, ignoring devices missing from the registry. A
     * null record, or one listing the service UUID or carrying manufacturer data 76, counts as
     * minimal: it only refreshes RSSI once a full frame has been stored for the device. A full
     * record must hold manufacturer data 89 of at least 8 bytes. That frame is stored and
     * dispatched by version, leaving the device marked connected, or unconnected on
     * UnsupportedDeviceException.
     */
    private void processScanResult(ScanResult result) {
        int rssi = result.getRssi();
        MacAddress addr = new MacAddress(result.getDevice().getAddress());
        BleDeviceInfo device = this.deviceRegistry.findByKey(addr);
        if (device == null) {
            return;
        }

        // The null test short-circuits the rest, and minimal records never reach the
        // getManufacturerSpecificData(89) call below, so a null record is never dereferenced.
        boolean minimal = result.getScanRecord() == null
                || ((result.getScanRecord().getServiceUuids() != null && result.getScanRecord().getServiceUuids().contains(new ParcelUuid(BleUuids.serviceUuid))) || result.getScanRecord().getManufacturerSpecificData(76) != null);
        if (minimal) {
            ConnectionState connectionState = this.deviceStates.get(device.getAddress());
            if (connectionState == null || connectionState.getPayload() == null) {
                this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "Required packet not yet received. Ignoring this packet");
                return;
            }
        }

        // RSSI and nearest-device tracking run before the payload is read. An incomplete frame
        // below therefore still counts as a sighting, although it returns before onDeviceSeen.
        ConnectionState connectionState = this.updateDeviceState(device, rssi);
        this.updateClosestDevice();
        this.updateTapClosestDevice();
        this.updateTapRunnerUpDevice();

        if (!minimal) {
            byte[] packet = result.getScanRecord().getManufacturerSpecificData(89);
            if (packet == null || packet.length < MIN_FRAME_LENGTH) {
                this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "processReceivedPacket: Incomplete frame received. Ignoring this packet");
                return;
            }
            // Stored before dispatch, so later minimal records from this device are accepted even
            // if this frame's version is rejected.
            connectionState.setPayload(packet);

            byte version = packet[2];
            connectionState.setMode(version);

            try {
                switch(version) {
                    case VERSION0:
                        this.dispatchFrameV0(device, packet, rssi);
                        break;
                    case VERSION1:
                        this.dispatchFrameV1(device, packet, rssi);
                        break;
                    default:
                        this.logger.log("AccessLogicMachine", LogLevel.ERROR, "processReceivedPacket: Unknown frame format version received : " + String.format("", version));
                        throw UnsupportedDeviceException.forFrameVersion(version);
                }

                // Reached only when dispatch did not throw, so isConnected means the last full
                // frame had a known version and type.
                connectionState.setConnected(true, null);
            } catch (UnsupportedDeviceException e) {
                connectionState.setConnected(false, e);
            }
        }

        // Every registry sighting that got this far, whether minimal or full, is passed to the
        // connection manager.
        this.connectionManager.onDeviceFound(result.getDevice(), rssi, null);
        this.onDeviceSeen(device, connectionState);
    }

    /**
     * Chooses what to advertise for a sighted device. State 1 sends an open frame, but only for
     * the unlock session's chosen device; state 5 sends a registration frame, but only for the
     * calibration device. Otherwise, proximity and tap devices get frames when their RSSI clears
     * the tap threshold. The stored frame version picks the builder, and unknown versions send
     * nothing.
     */
    private void sendNextFrame(BleDeviceInfo device, ConnectionState connectionState) {
        this.logger.log(
            "AccessLogicMachine",
            LogLevel.VERBOSE,
            "sendNextFrame: " + this.state
        );

        // First, determine if it's the regular unlock feature
        if (this.state == 1 && this.unlockSession != null) {

            // Every branch of this block returns, as does the calibration block below, so
            // proximity and tap frames pause while an unlock or a calibration is active.
            if (device != unlockSession.getDevice()) {
                return;
            }

            // Any exception in the RSSI math ends this attempt silently; the next sighting tries
            // again.
            int bleDeviceRssi = 0;

            try {
                bleDeviceRssi = this.calculateExpectedRssi(device, device.getCalibrationMode());
                bleDeviceRssi = bleDeviceRssi + device.getRssiFloor();
            } catch (Exception e) {
                return;
            }

            byte mode = connectionState.getMode();
            AdvertiseRequest advertisement;
            switch (mode) {
                case VERSION0:
                    advertisement = this.queueFrame(
                        this.buildOpenFrameV0(
                            device.getMobileId(),
                            device,
                            connectionState.getRssiHistory(),
                            bleDeviceRssi,
                            this.unlockSession.getType()
                        ),
                        6000L
                    );
                    // Kept on the session so onAckTimeout can run this advertisement's callback.
                    this.unlockSession.setAdvertisement(advertisement);
                    return;
                case VERSION1:
                    advertisement = this.queueFrame(
                        this.buildOpenFrameV1(
                            device.getMobileId(),
                            device,
                            connectionState.getRssiHistory(),
                            bleDeviceRssi,
                            this.unlockSession.getType()
                        ),
                        6000L
                    );
                    this.unlockSession.setAdvertisement(advertisement);
                    return;
                default:
                    return;
            }
        }

        if (this.state == 5 && this.calibrationSession != null) {
            if (this.calibrationSession.getDevice() != device) {
                return;
            }
            switch (connectionState.getMode()) {
                case VERSION0:
                    this.queueFrame(this.buildRegistrationFrameV0(
                            device.getMobileId(),
                            device,
                            connectionState.getRssiHistory()), 6000L);
                    return;
                case VERSION1:
                    this.queueFrame(this.buildRegistrationFrameV1(
                            device.getMobileId(),
                            device,
                            connectionState.getRssiHistory()), 6000L);
                    return;
                default:
                    break;
            }

            return;
        }

        // Proximity section starts here
        this.logger.log(
            "AccessLogicMachine",
            LogLevel.VERBOSE,
            "Entered proximity/tap section. Current device: " + device.describe() +
                    " Tap device: " + (tapClosestDevice != null ? tapClosestDevice.describe() : "") +
                    " Tap runner device: " + (tapRunnerUpDevice != null ? tapRunnerUpDevice.describe() : "")
        );

        // Proximity and tap need rssiConfig even for calibrated reference types, and the device
        // needs at least one of the two features. A device with both is handled as proximity.
        if (this.rssiConfig == null) return;
        if (!device.isProximityAccess() && !device.isTapToAccess()) return;

        boolean isProximity = device.isProximityAccess();
        int adjustment = 0;
        int bleDeviceRssi = 0;
        int bleDeviceRssiTap = 0;
        // Only proximity devices add their rssiAdjustment; tap frames use rssiOffset instead.
        if (device.isProximityAccess()) {
            adjustment = device.getProximitySettings().getRssiAdjustment();
        }

        try {
            bleDeviceRssi = this.calculateExpectedRssi(
                device,
                device.getProximitySettings().getRssiReferenceType()
            );
            bleDeviceRssiTap = this.calculateExpectedTapRssi(
                device,
                device.getProximitySettings().getRssiReferenceType()
            );
        } catch (Exception e) {
            this.logger.log(
                "AccessLogicMachine",
                LogLevel.ERROR,
                "sendNextFrame: " + e.getMessage()
            );
            return;
        }

        // Tap devices compare getLatestRssi and proximity devices compare getLastRssi, both
        // against the tap expectation plus thresholdOffset. With a tap expectation of -60 and an
        // offset of 5 the bar is -55, so -50 passes and -58 does not.
        int averageRSSI = !isProximity ? connectionState.getLatestRssi() : connectionState.getLastRssi();
        if (averageRSSI > bleDeviceRssiTap + device.getProximitySettings().getThresholdOffset()) {
            this.logger.log("AccessLogicMachine", LogLevel.VERBOSE, "sendNextFrame: within threshold");
            // A timer-backed request is registered only if the matching feature is enabled and
            // none is already listed for the device. Timeouts come in seconds, so 10 becomes 10000
            // ms.
            if (device.isProximityAccess() && this.errorParameters.isProximityEnabled()) {
                if (this.findUnlockSession(device) == null) {
                    this.startUnlockTimer(
                        device,
                        "proximityAccess",
                        this.errorParameters.getTimeoutSeconds() * 1000
                    );
                }
            } else if (device.isTapToAccess() && this.errorParameters.isTapToAccessEnabled() && this.findUnlockSession(device) == null) {
                this.startUnlockTimer(device, "", this.errorParameters.getTimeoutSeconds() * 1000);
            }

            byte mode;
            if (isProximity) {
                // Proximity frames go only to the hysteresis-filtered closestDevice, so a device
                // that has just become nearest waits until updateClosestDevice adopts it.
                if (device != this.closestDevice || device.getProximitySettings() == null) {
                    this.logger.log(
                        "AccessLogicMachine",
                        LogLevel.DEBUG,
                        "Current closest device is " + (this.closestDevice != null ? this.closestDevice.describe() : null) + " Returning due to mismatch"
                    );
                    return;
                }
                mode = connectionState.getMode();
                switch(mode) {
                    case VERSION0:
                        this.queueFrame(this.buildProximityFrameV0(device.getMobileId(), device, connectionState.getRssiHistory(), bleDeviceRssi + adjustment), 6000L);
                        return;
                    case VERSION1:
                        this.queueFrame(this.buildProximityFrameV1(device.getMobileId(), device, connectionState.getRssiHistory(), bleDeviceRssi + adjustment), 6000L);
                        return;

                }

                return;
            }

            // && binds tighter than ||, so this returns when the device is neither the tap closest
            // nor the runner-up, or when it has no proximity settings.
            if (device != this.tapClosestDevice && device != this.tapRunnerUpDevice || device.getProximitySettings() == null) {
                this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "Current tap closest device is " + (this.tapClosestDevice == null ? null : this.tapClosestDevice.describe()) + ", tap runner device is " + (this.tapRunnerUpDevice != null ? this.tapRunnerUpDevice.describe() : null) + " Returning due to mismatch");
                return;
            }

            byte[] payload = null;
            mode = connectionState.getMode();
            switch(mode) {
                case VERSION0:
                    // Version 0 has no separate tap frame, so the proximity layout carries it. The
                    // value sent is the expected RSSI plus rssiOffset: -60 plus -5 gives -65,
                    // written as 65.
                    payload = this.buildProximityFrameV0(device.getMobileId(), device, connectionState.getRssiHistory(), bleDeviceRssi + this.rssiOffset);
                    break;
                case VERSION1:
                    payload = this.buildTapToAccessFrameV1(device.getMobileId(), device, connectionState.getRssiHistory(), bleDeviceRssi + this.rssiOffset);
                    break;
            }

            if (payload != null) {
                // The nearest tap device advertises on the main queue and the runner-up on the
                // second channel, so both can be served at once.
                if (device.equals(this.tapClosestDevice)) {
                    this.queueFrame(payload, 6000L);
                } else {
                    this.queueFrameOnChannel2(payload, 6000L);
                }
            } else {
                this.logger.log("AccessLogicMachine", LogLevel.ERROR, "sendNextFrame: could not determine frame");
            }
        } else {
            // Out of range: a listed request whose createdAt plus timeout has passed is dropped,
            // so a new one can start when the device comes back within range.
            UnlockRequest session = this.findUnlockSession(device);
            if (session != null && session.getCreatedAt() + session.getTimeout() < System.currentTimeMillis()) {
                this.unlockSessions.remove(session);
            }
        }
    }

    /**
     * Version 1 layout differs from version 0: [0] current, [1] the overflow argument, [2]
     * previous, [3] status, [4..7] a 32-bit little-endian id compared with the whole mobileId, and
     * no RF samples. The sample pairs in 8..15 and the completion step match the version 0
     * handler.
     */
    private void handleCalibrationBeaconV1(BleDeviceInfo device, byte[] packet, Integer rssi) {

        ConnectionState connectionState = AccessLogicMachine.this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        // Updated state
        this.updateBeaconState(connectionState, decrypted[0], decrypted[2], decrypted[3], decrypted[1]);

        // Bytes [4]=0x45, [5]=0x23, [6]=0x01 and [7]=0x00 give 0x00012345.
        int hwid = (((decrypted[7] & 0xFF) << 8 | decrypted[6] & 0xFF) << 8 | decrypted[5] & 0xFF) << 8 | decrypted[4] & 0xFF;
        if (hwid != device.getMobileId()) {
            return;
        }

        this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "processCalibrationBeaconV1: got from " + device.getAddress());

        if (this.calibrationSession != null
                && device.equals(this.calibrationSession.getDevice())
                && connectionState.getRssiHistory().getCurrentValue() != connectionState.getRssiHistory().getPreviousValue()) {
            List<Integer> phoneSamples = new ArrayList<>();
            List<Integer> electronicsSamples = new ArrayList<>();
            for (int i = 9; decrypted.length >= i && i <= 15; i = i+2) {
                phoneSamples.add((int) (decrypted[i - 1]));
                electronicsSamples.add((int) (decrypted[i]));
            }
            if (this.calibrationSession.processPhoneRssi(rssi, phoneSamples, electronicsSamples)) {
                this.finishCalibration();
            }
        }
    }

    /**
     * Returns true when the device's signal is above the configured sensitivity limit.
     */
    private boolean isDeviceInRange(BleDeviceInfo device) {
        // Shifts the last reading by the gap between the tap and receive expectations. lastRssi
        // -70, tap -65 and receive -60 give -70 - (-65 - -60) = -65, which passes a limit of -80.
        // Both expectations can throw, and onUnlockDeviceFound turns any exception into a failure.
        ConnectionState state = deviceStates
                .get(device.getAddress());
        int predictedRssi = state.getLastRssi() - (this.calculateExpectedTapRssi(device, device.getCalibrationMode()) - this.calculateExpectedRssi(device, device.getCalibrationMode()));
        return this.rssiThresholds.getDeviceSensitivityLimit() < predictedRssi;
    }

    /**
     * Creates transaction start request beacon packet version 0
     */
    private byte[] createTransactionStartRequestV0() {

        // Only header, version and type, 4 bytes with no encrypted block. Once it is written, each
        // notification from the chosen device triggers an open frame write in
        // onCharacteristicValue.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            buffer.write(FRAME_HEADER);
            buffer.write(FRAME_VERSION0);
            buffer.write(FRAME_TRANSACTION_START_REQ);
        } catch (IOException e) {
            return null;
        }

        this.logger.log(
            "AccessLogicMachine",
            LogLevel.DEBUG,
            "createTransactionStartRequestV0: " + HexUtils.toHex(buffer.toByteArray())
        );

        return buffer.toByteArray();
    }

    /**
     * Version 1 registration plaintext carries no key bytes and no address: just the three history
     * bytes, zero-padded to one full 16-byte block.
     */
    private byte[] buildRegistrationFrameV1(int mobileId, BleDeviceInfo device, SignalHistory rssiHistory) {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        try {
            cmd.write(FRAME_HEADER);
            cmd.write(FRAME_VERSION1);
            cmd.write(FRAME1_REGISTRATION_OPT);
            cmd.write(new byte[4]);

            ByteArrayOutputStream encryptedCmd = new ByteArrayOutputStream();
            encryptedCmd.write(new byte[]{(byte)rssiHistory.getCurrentValue(), (byte) (rssiHistory.getOverrideValue() & 0xFF), (byte) ((rssiHistory.getOverrideValue() >> 8) & 0xFF)});
            encryptedCmd.write(new byte[]{});
            int size = encryptedCmd.size();

            if (16 - size > 0) {
                encryptedCmd.write(new byte[16 - size]);
            }

            byte[] encrypted = this.encrypt(encryptedCmd.toByteArray(), HexUtils.fromHex(device.getDevEncryptionKey()));
            cmd.write(Arrays.copyOfRange(encrypted, 0, 16));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return cmd.toByteArray();

    }

    /**
     * Version 1 proximity plaintext: three history bytes, the clamped expected-RSSI byte three
     * times, then a zero byte, making 7 data bytes followed by 9 bytes of zero padding.
     */
    private byte[] buildProximityFrameV1(int mobileId, BleDeviceInfo device, SignalHistory rssiHistory, int deviceRssi) {
        this.logger.log("AccessLogicMachine", LogLevel.VERBOSE, "createProximityFrameV1" + device.describe());
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        try {
            cmd.write(FRAME_HEADER);
            cmd.write(FRAME_VERSION1);
            cmd.write(FRAME1_PROXIMITY_OPT);
            cmd.write(new byte[4]);

            ByteArrayOutputStream encryptedCmd = new ByteArrayOutputStream();
            encryptedCmd.write(new byte[]{(byte)rssiHistory.getCurrentValue(), (byte) (rssiHistory.getOverrideValue() & 0xFF), (byte) ((rssiHistory.getOverrideValue() >> 8) & 0xFF)});
            encryptedCmd.write(new byte[]{});
            // RSSI Offset
            encryptedCmd.write(Math.abs(Math.max(deviceRssi, -127)));
            encryptedCmd.write(Math.abs(Math.max(deviceRssi, -127)));
            encryptedCmd.write(Math.abs(Math.max(deviceRssi, -127)));
            encryptedCmd.write(0);


            int size = encryptedCmd.size();

            if (16 - size > 0) {
                encryptedCmd.write(new byte[16 - size]);
            }

            byte[] encrypted = this.encrypt(encryptedCmd.toByteArray(), HexUtils.fromHex(device.getDevEncryptionKey()));
            cmd.write(Arrays.copyOfRange(encrypted, 0, 16));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return cmd.toByteArray();
    }

    /**
     * Like the version 1 proximity frame but with type 0x13, and the seventh plaintext byte is the
     * unlock session's client type instead of zero.
     */
    private byte[] buildOpenFrameV1(int mobileId, BleDeviceInfo device, SignalHistory rssiHistory, int deviceRssi, byte type) {
        this.logger.log("AccessLogicMachine", LogLevel.VERBOSE, "createOpenFrameV1" + device.describe());
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        try {
            cmd.write(FRAME_HEADER);
            cmd.write(FRAME_VERSION1);
            cmd.write(0x13);
            cmd.write(new byte[4]);

            ByteArrayOutputStream encryptedCmd = new ByteArrayOutputStream();
            encryptedCmd.write(new byte[]{(byte)rssiHistory.getCurrentValue(), (byte) (rssiHistory.getOverrideValue() & 0xFF), (byte) ((rssiHistory.getOverrideValue() >> 8) & 0xFF)});
            encryptedCmd.write(new byte[]{});
            // RSSI Offset
            encryptedCmd.write(Math.abs(Math.max(deviceRssi, -127)));
            encryptedCmd.write(Math.abs(Math.max(deviceRssi, -127)));
            encryptedCmd.write(Math.abs(Math.max(deviceRssi, -127)));
            encryptedCmd.write(type);

            int size = encryptedCmd.size();

            if (16 - size > 0) {
                encryptedCmd.write(new byte[16 - size]);
            }

            byte[] encrypted = this.encrypt(encryptedCmd.toByteArray(), HexUtils.fromHex(device.getDevEncryptionKey()));
            cmd.write(Arrays.copyOfRange(encrypted, 0, 16));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return cmd.toByteArray();
    }

    /**
     * @throws IOException when encryption fails, so the frame builders return no frame
     */
    private byte[] encrypt(byte[] data, byte[] key) throws IOException {
        // Any cipher exception is logged and rethrown as IOException, which each frame builder
        // catches in order to return null.
        byte[] decryptedByte = null;
        try {
            decryptedByte = AesCipher.encrypt(this.encryptionKey, key, data);
        } catch (Exception e) {
            this.logger.log("AccessLogicMachine", LogLevel.ERROR, "Encryption error: " + e.toString());
            throw new IOException("Encryption error", e);
        }

        return decryptedByte;
    }

    /**
     * Run by a device's expiry timer after DEVICE_TIMEOUT without sightings. It drops the device's
     * request only if that request's own timeout has also passed: one created at time t with a
     * 10000 ms timeout goes when the timer fires after t plus 10000.
     */
    private void removeExpiredUnlock(BleDeviceInfo device) {
        UnlockRequest session = this.findUnlockSession(device);
        if (session != null && session.getCreatedAt() + session.getTimeout() < System.currentTimeMillis()) {
            this.unlockSessions.remove(session);
        }
    }

    /**
     * @throws UnsupportedDeviceException for an unknown frame type
     */
    private void dispatchFrameV0(BleDeviceInfo device, byte[] packet, Integer rssi) {
        // packet[2] is version 0
        byte type = packet[3];
        // Version 0 knows calibration, registration, open and proximity acks. A tap ack or any
        // other type throws, which the scan path records as an unconnected device.
        switch(type) {
            case FRAME_CALIBRATION:
                this.handleCalibrationBeaconV0(device, packet, rssi);
                return;
            case FRAME_REGISTRATION_ACK:
                this.processRegistrationAckV0(device, packet, rssi);
                return;
            case FRAME_OPEN_BEACON_ACK:
                this.processOpenAckV0(device, packet, rssi);
                return;
            case FRAME_PROXIMITY_ACK:
                this.processProximityAckV0(device, packet, rssi);
                return;
            default:
                this.logger.log("AccessLogicMachine", LogLevel.ERROR, "processFrameV0: Unknown frame received : " + String.format("", type));
                throw UnsupportedDeviceException.forFrameType(type);
        }
    }

    /**
     * Identical to the version 0 request except for the version byte.
     */
    private byte[] createTransactionStartRequestV1() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            buffer.write(FRAME_HEADER);
            buffer.write(FRAME_VERSION1);
            buffer.write(FRAME_TRANSACTION_START_REQ);
        } catch (IOException e) {
            return null;
        }

        this.logger.log(
            "AccessLogicMachine",
            LogLevel.DEBUG,
            "createTransactionStartRequestV1: " + HexUtils.toHex(buffer.toByteArray())
        );

        return buffer.toByteArray();
    }
    /**
     * Type 21 with the same body as the version 1 proximity frame, except that deviceRssi is not
     * clamped at -127, so -140 is written as 140.
     */
    private byte[] buildTapToAccessFrameV1(int mobileId, BleDeviceInfo device, SignalHistory rssiHistory, int deviceRssi) {
        this.logger.log("AccessLogicMachine", LogLevel.VERBOSE, "createTapToAccessFrameV1" + device.describe());
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        try {
            cmd.write(FRAME_HEADER);
            cmd.write(FRAME_VERSION1);
            cmd.write(21);
            cmd.write(new byte[4]);

            ByteArrayOutputStream encryptedCmd = new ByteArrayOutputStream();
            encryptedCmd.write(new byte[]{(byte)rssiHistory.getCurrentValue(), (byte) (rssiHistory.getOverrideValue() & 0xFF), (byte) ((rssiHistory.getOverrideValue() >> 8) & 0xFF)});
            encryptedCmd.write(new byte[]{});

            encryptedCmd.write(Math.abs(deviceRssi));
            encryptedCmd.write(Math.abs(deviceRssi));
            encryptedCmd.write(Math.abs(deviceRssi));
            encryptedCmd.write(0);


            int size = encryptedCmd.size();

            if (16 - size > 0) {
                encryptedCmd.write(new byte[16 - size]);
            }

            byte[] encrypted = this.encrypt(encryptedCmd.toByteArray(), HexUtils.fromHex(device.getDevEncryptionKey()));
            cmd.write(Arrays.copyOfRange(encrypted, 0, 16));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return cmd.toByteArray();
    }

    /**
     * Removes only the first listed request for this device's address.
     */
    private void removeUnlockSession(BleDeviceInfo device) {
        UnlockRequest session = this.findUnlockSession(device);
        if (session != null) {
            this.unlockSessions.remove(session);
        }
    }

    /**
     * @throws UnsupportedDeviceException for an unknown frame type
     */
    private void dispatchFrameV1(BleDeviceInfo device, byte[] packet, Integer rssi) {
        byte type = packet[3];
        switch(type) {
            case FRAME_TAP_TO_ACCESS_ACK:
                this.processTapToAccessAckV1(device, packet, rssi);
                return;
            case FRAME_CALIBRATION:
                // frame type calibration response
                this.handleCalibrationBeaconV1(device, packet, rssi);
                return;
            case FRAME_REGISTRATION_ACK:
                this.processRegistrationAckV1(device, packet, rssi);
                return;
            case FRAME_OPEN_BEACON_ACK:
                this.processOpenAckV1(device, packet, rssi);
                return;

            case FRAME_PROXIMITY_ACK:
                this.processProximityAckV1(device, packet, rssi);
                return;

            default:
                this.logger.log("AccessLogicMachine", LogLevel.ERROR, "processFrameV1: Unknown frame received : " + String.format("", type));
                throw UnsupportedDeviceException.forFrameType(type);
        }
    }

    /**
     * When false, unlocks and calibration fall back to GATT writes, and their timeouts disconnect
     * the GATT session.
     */
    private boolean isAdvertisingSupported() {
        return BleSupport.isAdvertisingSupported();
    }

    /**
     * Fires 1 s after an unlock started with no visible device, unless onUnlockDeviceFound
     * cancelled it. No scan result within DEVICE_TIMEOUT gives NoDevicesAvailableException;
     * otherwise it is DeviceNotFoundException. An error report with the captured logs goes out
     * before the callback, then the session is cleared and state 1 reset to 0.
     */
    private void onUnlockSearchTimeout() {
        this.logger.log("AccessLogicMachine", LogLevel.ERROR, "Timed out searching for unlock device");
        if (this.unlockSession != null) {
            this.logger.stopCapture(this.unlockSession.getLogSink());
            boolean networkError = System.currentTimeMillis() - this.lastScanTime > DEVICE_TIMEOUT;
            AccessControlServiceException exception;
            if (networkError) {
                exception = new NoDevicesAvailableException();
            } else {
                exception = new DeviceNotFoundException();
            }

            try {
                ArrayList<String> devices = new ArrayList<>();

                for (BleDeviceInfo accessPoint : this.unlockSession.getDevices()) {
                    devices.add(accessPoint.getName());
                }

                JSONArray transactionAttempts = new JSONArray(this.unlockSession.getLogSink().getLogs());
                JSONObject totalData = new JSONObject();
                totalData.put("logs", transactionAttempts);
                JSONObject data = new JSONObject();
                data.put("additionalInfo", totalData.toString());
                data.put("method", "openButton");
                data.put("type", exception.getClass().getSimpleName());
                // The requested device names are reported only with DeviceNotFoundException; with
                // no recent scans the field is empty.
                data.put("deviceSerialNumber", networkError ? "" : "\"" + devices.toString() + "\"");
                this.analytics.sendSdkLog("error", "access", 1, data);
            } catch (JSONException  e) {}

            this.unlockSession
                    .getCallback()
                    .onFailure(exception);
        }

        if (this.state == 1) {
            this.state = 0;
        }

        this.unlockSession = null;

    }

    /**
     * Commits the unlock to a device: cancels the search timer, records the pick and tells the
     * caller. It fails and clears the session if the device's last frame was unsupported or, when
     * rssiThresholds is set, the device is out of range. Otherwise state becomes 1 and the 8 s ack
     * timer starts. Then the first request goes out, either an advertised open frame or a
     * transaction start request over the device's GATT session.
     */
    private void onUnlockDeviceFound(BleDeviceInfo device) {
        this.handler.removeCallbacks(this.unlockSearchTimeout);
        UnlockRequest session = this.unlockSession;
        if (session == null) {
            return;
        } else {
            // Only onDeviceSeen's silent re-pick reaches this point with a device already set on
            // the session.
            boolean wasSearching = session.getDevice() != null;
            session.setDevice(device);
            session
                    .getCallback()
                    .onDeviceFound(device.getId(), device.getTag());
            this.logger.log(
                    "AccessLogicMachine",
                    LogLevel.DEBUG,
                    "clickToUnlockRequest.onDeviceFound: " + device.describe()
            );

            ConnectionState connection = this.deviceStates.get(device.getAddress());
            if (!connection.isConnected()) {
                session.getCallback().onFailure(new UnsupportedDeviceException("Device firmware not supported by this version of library"));
                this.unlockSession = null;
                return;
            }

            if (this.rssiThresholds != null) {
                try {
                    if (!this.isDeviceInRange(device)) {
                        session.getCallback().onFailure(new UnreliableBluetoothCommunicationException("The device is too far to set up reliable communication. Retry after moving closer to device"));
                        this.unlockSession = null;
                        return;
                    }
                } catch (Exception e) {
                    session.getCallback().onFailure(e);
                    this.unlockSession = null;
                    return;
                }
            }

            this.state = 1;

            // A silent re-pick keeps the ack timer that is already running, so switching devices
            // does not extend the 8 s limit; every first pick restarts it.
            if (!wasSearching || !session.isSilent()) {
                this.handler.removeCallbacks(this.ackTimeout);
                this.handler.postDelayed(this.ackTimeout, 8000L);
            }

            boolean connModeOnly = device.isConnModeOnly();
            if (this.isAdvertisingSupported() && !connModeOnly) {
                this.sendNextFrame(device, connection);
            } else {
                // Without advertising, the request travels over the GATT session that
                // onDeviceDiscovered attached to this state.
                switch (connection.getMode()) {
                    case VERSION0:
                        this.connectionManager.enqueueRequest(connection.getSession(), new WriteRequest(BleUuids.writeCharacteristic, this.createTransactionStartRequestV0()));
                        return;
                    case VERSION1:
                        this.connectionManager.enqueueRequest(connection.getSession(), new WriteRequest(BleUuids.writeCharacteristic, this.createTransactionStartRequestV1()));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Uses the same decrypt, state update and 16-bit id check as the calibration handler. A change
     * between the current and previous history values ends the unlock: the slot from byte 10 is
     * stored, the ack timer cancelled, state reset and the session cleared, even if it targeted
     * another device. Only a matching session gets an access record, stamped with local time in
     * seconds, and onSuccess with its own type.
     */
    private void processOpenAckV0(BleDeviceInfo device, byte[] packet, Integer rssi) {
        ConnectionState connectionState = this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        // RSSI Samples
        this.updateBeaconState(connectionState, decrypted[2], decrypted[4], decrypted[5], decrypted[3]);
        connectionState.setSamples(new int[]{decrypted[1], decrypted[0]});

        int hwid = ((decrypted[7] & 0xFF) << 8) | (decrypted[6] & 0xFF);
        if (hwid != (device.getMobileId() & 0xFFFF)) {
            return;
        }

        // Connection slot
        byte slot = decrypted[10];
        if (connectionState.getRssiHistory().getPreviousValue() != connectionState.getRssiHistory().getCurrentValue()) {
            connectionState.setSlot(decrypted[10]);
            this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "processOpenAckBeaconV0: Door Opened with open response");
            this.handler.removeCallbacks(this.ackTimeout);
            this.state = 0;
            if (this.unlockSession != null && device.equals(this.unlockSession.getDevice())) {
                this.analytics.reportAccessRecord(device.getName(), device.getMobileId(), System.currentTimeMillis() / 1000L, this.unlockSession.getType() & 0xFF, "open_button", slot, rssi);
                this.unlockSession.getCallback().onSuccess(device.getId(), device.getTag(), this.unlockSession.getType());
            }

            this.unlockSession = null;

        }
    }

    /**
     * Fires 8 s after an unlock device is picked unless an open ack cancelled it. It sends an
     * error report with the captured logs, fails the session, closes the GATT session for
     * connection-mode exchanges and runs the stored advertisement's callback. It then clears the
     * session and resets state 1 to 0.
     */
    private void onAckTimeout() {
        if (this.unlockSession != null) {
            this.logger.log(
                "AccessLogicMachine",
                LogLevel.ERROR,
                "Timed out waiting for acknowledgement"
            );
            ConnectionState connection = this.deviceStates.get(
                this.unlockSession.getDevice().getAddress()
            );
            Exception exception = new TimeOutException("Timed out waiting for response");

            this.logger.stopCapture(this.unlockSession.getLogSink());
            try {
                JSONArray transactionAttempts = new JSONArray(this.unlockSession.getLogSink().getLogs());
                JSONObject totalData = new JSONObject();
                totalData.put("logs", transactionAttempts);
                JSONObject data = new JSONObject();
                data.put("additionalInfo", totalData.toString());
                data.put("method", "openButton");
                data.put("type", exception.getClass().getSimpleName());
                data.put("deviceSerialNumber", this.unlockSession.getDevice().getName());
                this.analytics.sendSdkLog("error", "access", 1, data);
            } catch (JSONException  e) {}

            this.unlockSession.getCallback()
                .onFailure(new TimeOutException("Timed out waiting for response"));

            if ((!this.isAdvertisingSupported() || this.unlockSession.getDevice().isConnModeOnly()) && connection != null && connection.getSession() != null) {
                this.connectionManager.disconnect(connection.getSession());
            }

            if (this.unlockSession.getAdvertisement() != null) {
                this.unlockSession.getAdvertisement().runCallback();
            }
        }

        this.unlockSession = null;
        if (this.state == 1) {
            this.state = 0;
        }

    }

    /**
     * Version 1 open ack: the 32-bit id must match the full mobileId, the event time comes from
     * bytes 12..15 and the client type from byte 8. On a change it always writes an access record,
     * even without a matching session, then calls onSuccess with the device-reported type and
     * clears the session.
     */
    private void processOpenAckV1(BleDeviceInfo device, byte[] packet, Integer rssi) {
        ConnectionState connectionState = this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        // RSSI Samples

        this.updateBeaconState(connectionState, decrypted[0], decrypted[2], decrypted[3], decrypted[1]);
        connectionState.setSamples(new int[]{decrypted[1], decrypted[0]});

        int hwid = (((decrypted[7] & 0xFF) << 8 | decrypted[6] & 0xFF) << 8 | decrypted[5] & 0xFF) << 8 | decrypted[4] & 0xFF;
        if (hwid != device.getMobileId()) {
            return;
        }

        // Bytes [12]=0x10, [13]=0x00, [14]=0x00 and [15]=0x01 give 0x01000010. The cast to long
        // keeps values with the top bit set positive.
        long eventTime = (((long) (decrypted[15] & 0xff) << 8 | decrypted[14] & 0xff) << 8 | decrypted[13] & 0xff) << 8 | decrypted[12] & 0xff;

        // Connection slot
        byte slot = decrypted[10];
        if (connectionState.getRssiHistory().getPreviousValue() != connectionState.getRssiHistory().getCurrentValue()) {
            connectionState.setSlot(decrypted[10]);
            this.logger.log("AccessLogicMachine",
                    LogLevel.DEBUG,
                    "processOpenAckBeaconV1: Door Opened with open response, for rssi: " + decrypted[10] + "rssi ch:" + decrypted[11]);

            this.handler.removeCallbacks(this.ackTimeout);
            this.state = 0;
            this.analytics.reportAccessRecord(device.getName(), device.getMobileId(), eventTime, decrypted[8] & 0xFF, "open_button", slot, rssi);
            if (this.unlockSession != null && device.equals(this.unlockSession.getDevice())) {
                this.unlockSession.getCallback().onSuccess(device.getId(), device.getTag(), decrypted[8]);
            }
            this.unlockSession = null;
        }
    }

    /**
     * Fires 1 s after startCalibration found no visible device, unless startCalibrationRound
     * cancelled it. It reports and fails with DeviceNotFoundException, clears the session and
     * resets state 5 to 0.
     */
    private void onCalibrationSearchTimeout() {
        this.logger.log("AccessLogicMachine", LogLevel.ERROR, "Timed out searching for calibration device");
        if (this.calibrationSession != null) {
            this.logger.stopCapture(this.calibrationSession.getLogSink());

            try {
                JSONArray transactionAttempts = new JSONArray(this.calibrationSession.getLogSink().getLogs());
                JSONObject totalData = new JSONObject();
                totalData.put("logs", transactionAttempts);
                JSONObject data = new JSONObject();
                data.put("additionalInfo", totalData.toString());
                data.put("deviceSerialNumber", this.calibrationSession.getDevice().getName());
                this.analytics.sendSdkLog("error", "calibration", 1, data);
            } catch (JSONException  e) {}

            this.calibrationSession.getCallback().onFailure(new DeviceNotFoundException());
        }

        if (this.state == 5) {
            this.state = 0;
        }

        this.calibrationSession = null;
    }

    /**
     * Version 0 proximity ack: after the usual decrypt and 16-bit id check, a change between the
     * current and previous history values counts as an opening. Repeats are judged by local time:
     * a report within 5 s of the time last stored for the address is skipped, and every change
     * refreshes that time. Acks at 0, 3000 and 7000 ms therefore report once, since 7000 - 5000 <=
     * 3000.
     */
    private void processProximityAckV0(BleDeviceInfo device, byte[] packet, Integer rssi) {
        ConnectionState connectionState = this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        // RSSI Samples
        this.updateBeaconState(connectionState, decrypted[2], decrypted[4], decrypted[5], decrypted[3]);
        connectionState.setSamples(new int[]{decrypted[1], decrypted[0]});

        int hwid = ((decrypted[7] & 0xFF) << 8) | (decrypted[6] & 0xFF);
        if (hwid != (device.getMobileId() & 0xFFFF)) {
            return;
        }

        // Connection slot
        byte slot = decrypted[10];
        boolean newButton = connectionState.getRssiHistory().getPreviousValue() != connectionState.getRssiHistory().getCurrentValue();
        if (newButton) {
            connectionState.setSlot(decrypted[10]);
            Long lastSeenAt = this.lastProximityTimes.get(device.getAddress());
            boolean recentMessage = lastSeenAt != null && System.currentTimeMillis() - 5000L <= lastSeenAt;
            this.lastProximityTimes.put(device.getAddress(), System.currentTimeMillis());
            if (!recentMessage) {
                this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "processProximityAckBeaconV0: Door Opened with proximity response");
                // Recorded with type 0 and local time in seconds. Both the global
                // proximityCallback and any timer-backed request for this device are notified.
                this.analytics.reportAccessRecord(device.getName(), device.getMobileId(), System.currentTimeMillis() / 1000L, 0, "proximity", slot, rssi);
                if (this.proximityCallback != null) {
                    this.proximityCallback.onSuccess(device.getId(), device.getTag());
                }

                UnlockRequest session = this.findUnlockSession(device);
                if (session != null) {
                    session.getCallback().onSuccess(device.getId(), device.getTag(), session.getType());
                }
            }
        }

    }

    /**
     * Fires 20 s after a calibration round starts unless finishCalibration cancelled it. It
     * reports, fails with TimeOutException and closes a connection-mode GATT session, then clears
     * the session and resets state 5.
     */
    private void onCalibrationTimeout() {
        this.logger.log("AccessLogicMachine", LogLevel.ERROR, "Timed out waiting for calibration completion");
        CalibrationRequest session = this.calibrationSession;
        if (session != null) {
            ConnectionState connection = this.deviceStates.get(session.getDevice().getAddress());
            this.logger.stopCapture(session.getLogSink());

            try {
                JSONArray transactionAttempts = new JSONArray(session.getLogSink().getLogs());
                JSONObject totalData = new JSONObject();
                totalData.put("logs", transactionAttempts);
                JSONObject data = new JSONObject();
                data.put("additionalInfo", totalData.toString());
                data.put("deviceSerialNumber", session.getDevice().getName());
                this.analytics.sendSdkLog("error", "calibration", 1, data);
            } catch (JSONException  e) {}

            session.getCallback().onFailure(new TimeOutException("Timed out trying to calibrate"));
            if ((!this.isAdvertisingSupported() || session.getDevice().isConnModeOnly()) && connection != null && connection.getSession() != null) {
                this.connectionManager.disconnect(connection.getSession());
            }
        }

        this.calibrationSession = null;
        if (this.state == 5) {
            this.state = 0;
        }

    }

    /**
     * Version 1 proximity ack: a repeat is detected by an equal device event time rather than by a
     * time window, so a new event time always reports. lastProximityTimes is keyed by address and
     * shared with the version 0 handler's local times and with tap acks.
     */
    private void processProximityAckV1(BleDeviceInfo device, byte[] packet, Integer rssi) {
        ConnectionState connectionState = this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        this.updateBeaconState(connectionState, decrypted[0], decrypted[2], decrypted[3], decrypted[1]);
        int hwid = (((decrypted[7] & 0xFF) << 8 | decrypted[6] & 0xFF) << 8 | decrypted[5] & 0xFF) << 8 | decrypted[4] & 0xFF;
        if (hwid != device.getMobileId()) {
            return;
        }

        long eventTime = (((long) (decrypted[15] & 0xff) << 8 | decrypted[14] & 0xff) << 8 | decrypted[13] & 0xff) << 8 | decrypted[12] & 0xff;

        // Connection slot
        byte slot = decrypted[10];
        boolean newButton = connectionState.getRssiHistory().getPreviousValue() != connectionState.getRssiHistory().getCurrentValue();
        if (newButton) {
            connectionState.setSlot(decrypted[10]);
            Long lastSeenAt = this.lastProximityTimes.get(device.getAddress());
            boolean recentMessage = lastSeenAt != null && eventTime == lastSeenAt;
            this.lastProximityTimes.put(device.getAddress(), eventTime);
            if (!recentMessage) {
                this.logger.log(
                        "AccessLogicMachine",
                        LogLevel.DEBUG,
                        "processProximityAckBeaconV1: Door Opened with proximity response, for rssi: " + decrypted[10] + "rssi ch:" + decrypted[11]
                );

                this.analytics.reportAccessRecord(device.getName(), device.getMobileId(), eventTime, 0, "proximity", slot, rssi);
                if (this.proximityCallback != null) {
                    this.proximityCallback.onSuccess(device.getId(), device.getTag());
                }

                UnlockRequest session = this.findUnlockSession(device);
                if (session != null) {
                    session.getCallback().onSuccess(device.getId(), device.getTag(), session.getType());
                }
            }
        }
    }

    /**
     * Cancels the 20 s timer and builds the CalibrationResult from the session's phone readings
     * and the device's averages. It then reports the result, persists it in calibrationStore and
     * calls onSuccess last. The session field is cleared and state reset before the callback, so a
     * calibration started from inside onSuccess is not wiped afterwards.
     */
    private void finishCalibration() {
        this.handler.removeCallbacks(this.calibrationTimeout);
        this.logger.stopCapture(this.calibrationSession.getLogSink());
        this.calibrationResult = new CalibrationResult(this.calibrationSession.getRxDevRssi(), this.calibrationSession.getTxDevRssi(), this.calibrationSession.getDevice().getCalRssiAverage(), this.calibrationSession.getDevice().getTxRssiAverage());
        try {
            JSONArray transactionAttempts = new JSONArray(this.calibrationSession.getLogSink().getLogs());
            JSONObject totalData = new JSONObject();
            totalData.put("logs", transactionAttempts);
            JSONObject data = new JSONObject();
            data.put("additionalInfo", totalData.toString());
            data.put("deviceSerialNumber", this.calibrationSession.getDevice().getName());
            data.put("type", "calibrationSuccess");
            data.put("calibrationResult", new JSONObject((new Gson()).toJson(this.calibrationResult)));
            this.analytics.sendSdkLog("info", "calibration", 1, data);
        } catch (JSONException  e) {}

        CalibrationRequest calibrationSession = this.calibrationSession;
        this.calibrationSession = null;
        this.state = 0;
        this.calibrationStore.setCalibrationResult(this.calibrationResult);
        calibrationSession.getCallback().onSuccess();

    }

    /**
     * Registration acks only refresh the beacon history and RF samples; there is no id check and
     * no session change.
     */
    private void processRegistrationAckV0(BleDeviceInfo device, byte[] packet, Integer rssi) {
        ConnectionState connectionState = this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        // RSSI Samples
        this.updateBeaconState(connectionState, decrypted[2], decrypted[4], decrypted[5], decrypted[3]);
        connectionState.setSamples(new int[]{decrypted[1], decrypted[0]});
    }

    /**
     * Marks the round as started, which stops onDeviceSeen from starting it again, and cancels the
     * search timer. An unconnected device fails the session. Otherwise the 20 s timer is restarted
     * and, when advertising, the first registration frame is queued; later frames follow each
     * sighting through onDeviceSeen.
     */
    private void startCalibrationRound() {
        this.handler.removeCallbacks(this.calibrationSearchTimeout);
        this.calibrationSession.setCalibrationEnabled(true);
        ConnectionState connection = this.deviceStates.get(this.calibrationSession.getDevice().getAddress());
        if (!connection.isConnected()) {
            this.calibrationSession.getCallback().onFailure(new UnsupportedDeviceException("Device firmware not supported by this version of sdk"));
            this.calibrationSession = null;
        } else {
            this.handler.removeCallbacks(this.calibrationTimeout);
            this.handler.postDelayed(this.calibrationTimeout, 20000L);
            if (this.isAdvertisingSupported() && !this.calibrationSession.getDevice().isConnModeOnly()) {
                this.sendNextFrame(this.calibrationSession.getDevice(), connection);
            }

        }
    }

    /**
     * Version 1 registration acks only update the beacon history.
     */
    private void processRegistrationAckV1(BleDeviceInfo device, byte[] packet, Integer rssi) {
        ConnectionState connectionState = this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        this.updateBeaconState(connectionState, decrypted[0], decrypted[2], decrypted[3], decrypted[1]);
    }

    /**
     * Same as the version 1 proximity ack but recorded as tap_to_access. Since it shares
     * lastProximityTimes, a tap ack with the same event time as the previous stored ack for that
     * address is skipped.
     */
    private void processTapToAccessAckV1(BleDeviceInfo device, byte[] packet, Integer rssi) {
        ConnectionState connectionState = this.deviceStates.get(device.getAddress());

        byte[] encrypted = Arrays.copyOfRange(packet, 8, 24);
        byte[] decrypted = this.decrypt(encrypted, HexUtils.fromHex(device.getDevEncryptionKey()));
        if (decrypted == null || decrypted.length < DECRYPTED_BLOCK_LENGTH) {
            return;
        }

        this.updateBeaconState(connectionState, decrypted[0], decrypted[2], decrypted[3], decrypted[1]);
        int hwid = (((decrypted[7] & 0xFF) << 8 | decrypted[6] & 0xFF) << 8 | decrypted[5] & 0xFF) << 8 | decrypted[4] & 0xFF;
        if (hwid != device.getMobileId()) {
            return;
        }

        long eventTime = (((long) (decrypted[15] & 0xff) << 8 | decrypted[14] & 0xff) << 8 | decrypted[13] & 0xff) << 8 | decrypted[12] & 0xff;

        // Connection slot
        byte slot = decrypted[10];
        boolean newButton = connectionState.getRssiHistory().getPreviousValue() != connectionState.getRssiHistory().getCurrentValue();
        if (newButton) {
            connectionState.setSlot(decrypted[10]);
            Long lastSeenAt = this.lastProximityTimes.get(device.getAddress());
            boolean recentMessage = lastSeenAt != null && eventTime == lastSeenAt;
            this.lastProximityTimes.put(device.getAddress(), eventTime);
            if (!recentMessage) {
                this.logger.log(
                        "AccessLogicMachine",
                        LogLevel.DEBUG,
                        "processTapToAccessAckBeaconV1: Door Opened with tap to access response, for rssi: " + decrypted[10] + "rssi ch:" + decrypted[11]
                );
                this.analytics.reportAccessRecord(device.getName(), device.getMobileId(), eventTime, 0, "tap_to_access", slot, rssi);
                if (this.proximityCallback != null) {
                    this.proximityCallback.onSuccess(device.getId(), device.getTag());
                }

                UnlockRequest session = this.findUnlockSession(device);
                if (session != null) {
                    session.getCallback().onSuccess(device.getId(), device.getTag(), session.getType());
                }
            }
        }
    }

    /**
     * Nearest by getLastRssi among devices seen within DEVICE_TIMEOUT.
     */
    public BleDeviceInfo findNearestDevice(AccessPointList deviceRegistry) {
        return this.findNearestDeviceWithin(deviceRegistry, true, DEVICE_TIMEOUT);
    }

    /**
     * The flag picks which reading is compared: true uses getLastRssi and false uses
     * getLatestRssi, as both tap trackers do.
     */
    public BleDeviceInfo findNearestDeviceFiltered(AccessPointList deviceRegistry, boolean strictTimeout) {
        return this.findNearestDeviceWithin(deviceRegistry, strictTimeout, DEVICE_TIMEOUT);
    }

    /**
     * The nested loops amount to one pass. Devices with no state, or whose timestamp is
     * withinMillis or more in the past, are skipped, with null meaning no age limit. A device
     * replaces the current best only with a strictly higher reading, so ties keep the earlier one:
     * for -70, -62, -62 the second device wins. Returns null for an empty list or when nothing
     * qualifies.
     */
    public BleDeviceInfo findNearestDeviceWithin(AccessPointList deviceRegistry, boolean strictTimeout, Long withinMillis) {
        BleDeviceInfo locatedDevice = null;
        Iterator<BleDeviceInfo> iterator = deviceRegistry.iterator();

        while(true) {
            while(true) {
                while(true) {
                    BleDeviceInfo device;
                    ConnectionState connectionState;
                    do {
                        do {
                            if (!iterator.hasNext()) {
                                return locatedDevice;
                            }
                            device = iterator.next();
                            connectionState = this.deviceStates.get(device.getAddress());
                        } while(connectionState == null);
                    } while(withinMillis != null && System.currentTimeMillis() - connectionState.getTimestamp() >= withinMillis);

                    if (locatedDevice != null) {
                        ConnectionState locatedDeviceState = this.deviceStates.get(locatedDevice.getAddress());
                        if (locatedDeviceState == null) {
                            continue;
                        }

                        if (strictTimeout) {
                            if (locatedDeviceState.getLastRssi() >= connectionState.getLastRssi()) {
                                continue;
                            }
                        } else if (locatedDeviceState.getLatestRssi() >= connectionState.getLatestRssi()) {
                            continue;
                        }
                    }

                    locatedDevice = device;
                }
            }
        }
    }

    /**
     * Adds hysteresis to the nearest device. Each call counts up when there is no closest device,
     * it has gone stale or the nearest differs, and counts down otherwise. At 5 the current
     * nearest is adopted and the count resets, so five net mismatches are needed: mismatch,
     * mismatch, match leaves 1. Adoption may set closestDevice to null when nothing is visible.
     */
    private void updateClosestDevice() {
        BleDeviceInfo locatedDevice = this.findNearestDevice(this.deviceRegistry);
        if (this.closestDevice == null || System.currentTimeMillis() - DEVICE_TIMEOUT > this.deviceStates.get(this.closestDevice.getAddress()).getTimestamp() || locatedDevice != this.closestDevice) {
            ++this.closestCounter;
        } else if (this.closestCounter != 0) {
            --this.closestCounter;
        }

        if (this.closestCounter >= 5) {
            this.closestCounter = 0;
            this.closestDevice = locatedDevice;
            this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "updated closest device to " + (this.closestDevice == null ? null : this.closestDevice.describe()));
        }


    }

    /**
     * No hysteresis here: the nearest device by latest RSSI is taken on every call.
     */
    private void updateTapClosestDevice() {
        BleDeviceInfo locatedDevice = this.findNearestDeviceFiltered(this.deviceRegistry, false);
        if (this.tapClosestDevice == null || System.currentTimeMillis() - DEVICE_TIMEOUT > this.deviceStates.get(this.tapClosestDevice.getAddress()).getTimestamp() || locatedDevice != this.tapClosestDevice) {
            this.tapClosestDevice = locatedDevice;
            this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "updated tap closest device to " + (this.tapClosestDevice == null ? null : this.tapClosestDevice.describe()));
        }

    }

    /**
     * Searches a copy of the registry without tapClosestDevice, so the runner-up is never the same
     * device, and it is null whenever the tap closest is null.
     */
    private void updateTapRunnerUpDevice() {
        if (this.tapClosestDevice == null) {
            this.tapRunnerUpDevice = null;
            this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "updated tap runner up device to " + (this.tapRunnerUpDevice == null ? null : this.tapRunnerUpDevice.describe()));
        } else {
            AccessPointList deviceRegistryCopy = new AccessPointList();
            deviceRegistryCopy.addAll(this.deviceRegistry);
            deviceRegistryCopy.remove(this.tapClosestDevice);
            BleDeviceInfo locatedDevice = this.findNearestDeviceFiltered(deviceRegistryCopy, false);
            if (this.tapRunnerUpDevice == null || System.currentTimeMillis() - DEVICE_TIMEOUT > this.deviceStates.get(this.tapRunnerUpDevice.getAddress()).getTimestamp() || locatedDevice != this.tapRunnerUpDevice) {
                this.tapRunnerUpDevice = locatedDevice;
                this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "updated tap runner up device to " + (this.tapRunnerUpDevice == null ? null : this.tapRunnerUpDevice.describe()));
            }
        }


    }

    /**
     * Clears only the field; calibrationStore is not written here.
     */
    void clearCalibrationData() {
        this.calibrationResult = null;
    }

    /**
     * Starts an open-button unlock over the whole registry with an 8000 ms timeout, passing true
     * as an extra constructor argument that startUnlockForDevices omits. If none is visible, the 1
     * s search timer is armed, and a sighting through onDeviceSeen may still pick a device before
     * it fires.
     */
    void startUnlock(byte type, UnlockCallback callback) {
        AccessPointList list = new AccessPointList();
        list.addAll(this.deviceRegistry);
        this.unlockSession = new UnlockRequest(
            list,
            "openButton",
            8000L,
            type,
            callback,
            true
        );

        this.logger.startCapture(this.unlockSession.getLogSink());
        ArrayList<String> devices = new ArrayList<>();
        Iterator<BleDeviceInfo> iterator = this.unlockSession.getDevices().iterator();

        while(iterator.hasNext()) {
            BleDeviceInfo device = iterator.next();
            devices.add(device.getName());
        }

        this.logger.log(
            "AccessLogicMachine",
            LogLevel.INFO,
            "Unlock requested for devices: " + devices.toString()
        );
        BleDeviceInfo target;
        // A closestDevice not seen within DEVICE_TIMEOUT, or not in the registry, is passed over
        // in favour of a fresh nearest search.
        if (this.closestDevice != null && System.currentTimeMillis() - DEVICE_TIMEOUT <= this.deviceStates.get(this.closestDevice.getAddress()).getTimestamp() && this.deviceRegistry.contains(this.closestDevice)) {
            target = this.closestDevice;
        } else {
            target = this.findNearestDevice(list);
            if (target == null) {
                this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "Requested device currently not visible, waiting for 1000ms");
                this.handler.removeCallbacks(this.unlockSearchTimeout);
                this.handler.postDelayed(this.unlockSearchTimeout, 1000L);
                return;
            }
        }

        this.onUnlockDeviceFound(target);
    }

    void setProximityCallback(ProximityCallback callback) {
        this.proximityCallback = callback;
    }

    /**
     * Sets state 5 and creates the session, handing it the current rssiConfig, before checking
     * visibility. A visible device starts the round at once; an unseen one arms the 1 s search
     * timer.
     */
    void startCalibration(BleDeviceInfo device, CalibrationCallback callback) {
        AccessPointList deviceRegistry = new AccessPointList();
        deviceRegistry.add(device);
        BleDeviceInfo target = this.findNearestDevice(deviceRegistry);
        this.calibrationSession = new CalibrationRequest(device, callback, this.rssiConfig, this.logger);
        this.state = 5;
        this.logger.startCapture(this.calibrationSession.getLogSink());
        if (target == null) {
            this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "Requested device currently not visible, waiting for 1000ms");
            this.handler.removeCallbacks(this.calibrationSearchTimeout);
            this.handler.postDelayed(this.calibrationSearchTimeout, 1000L);
        } else {
            this.startCalibrationRound();
        }
    }

    void setRssiConfig(CalibrationSettings value) {
        // Needed before proximity or tap frames are sent and before "default_only" can be used;
        // calibration requests take the value current at their start.
        this.rssiConfig = value;
    }

    /**
     * null turns off the range check in onUnlockDeviceFound and restores the default tap offset of
     * -5.
     */
    void setRssiThresholds(AccessLimits value) {
        this.rssiThresholds = value;
        this.rssiOffset = value != null ? value.getOffsetTapToAccess() : -5;
    }

    void setErrorParameters(TimeoutSettings value) {
        this.errorParameters = value == null ? new TimeoutSettings() : value;
    }

    /**
     * Same flow as startUnlock but limited to the caller's devices, which are added to a new
     * AccessPointList for the session.
     */
    void startUnlockForDevices(List<BleDeviceInfo> deviceRegistry, byte type, UnlockCallback callback) {
        AccessPointList devices = new AccessPointList();
        devices.addAll(deviceRegistry);
        this.unlockSession = new UnlockRequest(devices, "openButton", 8000L, type, callback);
        this.logger.startCapture(this.unlockSession.getLogSink());
        ArrayList<String> userFriendlyDeviceLabels = new ArrayList<>();
        Iterator<BleDeviceInfo> iterator = this.unlockSession.getDevices().iterator();

        while(iterator.hasNext()) {
            BleDeviceInfo device = iterator.next();
            userFriendlyDeviceLabels.add(device.getName());
        }
        this.logger.log(
                "AccessLogicMachine",
                LogLevel.INFO,
                "Unlock requested for devices: " + userFriendlyDeviceLabels.toString()
        );
        BleDeviceInfo target;
        if (this.closestDevice != null && System.currentTimeMillis() - DEVICE_TIMEOUT <= this.deviceStates.get(this.closestDevice.getAddress()).getTimestamp() && deviceRegistry.contains(this.closestDevice)) {
            target = this.closestDevice;
        } else {
            target = this.findNearestDevice(devices);
            if (target == null) {
                this.logger.log("AccessLogicMachine", LogLevel.DEBUG, "Requested device currently not visible, waiting for 1000ms");
                this.handler.removeCallbacks(this.unlockSearchTimeout);
                this.handler.postDelayed(this.unlockSearchTimeout, 1000L);
                return;
            }
        }

        this.onUnlockDeviceFound(target);
    }

    /**
     * Cancels both calibration timers and stops log capture without calling the callback; state 5
     * returns to 0.
     */
    void cancelCalibration() {
        this.handler.removeCallbacks(this.calibrationSearchTimeout);
        this.handler.removeCallbacks(this.calibrationTimeout);
        if (this.calibrationSession != null) {
            this.logger.stopCapture(this.calibrationSession.getLogSink());
        }

        this.calibrationSession = null;
        if (this.state == 5) {
            this.state = 0;
        }

    }

    /**
     * Worker loop: creates the handler thread and drops scan results queued before start. It then
     * forwards each result to the handler, so all processing is serialized there. take() blocks
     * until a result arrives; an interrupt ends the loop, after which every GATT connection is
     * closed.
     */
    @Override
    public void run() {
        this.startWorkerThread();
        this.scanQueue.clear();
        while(!Thread.currentThread().isInterrupted()) {
            try {
                ScanResult bleScanResult = this.scanQueue.take();
                this.handler.post(() -> AccessLogicMachine.this.onScanResult(bleScanResult));
            } catch (InterruptedException e) {
                break;
            }
        }

        this.connectionManager.disconnectAll();
    }

    /**
     * Stamps lastScanTime before processing, even for results from unknown devices, so
     * onUnlockSearchTimeout can tell whether scanning works at all.
     */
    private void onScanResult(ScanResult result) {
        this.lastScanTime = System.currentTimeMillis();
        this.processScanResult(result);
    }

    /**
     * The handler is bound to this thread's looper, so every postDelayed timer in the class runs
     * there.
     */
    private void startWorkerThread() {
        this.handlerThread = new HandlerThread("HandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
    }

    /**
     * Called from updateDeviceState on the handler thread after each accepted sighting.
     */
    interface DeviceStateListener {
        void onDeviceStateUpdated(BleDeviceInfo device, ConnectionState state);
    }

    /**
     * Read once in the constructor and written only by finishCalibration.
     */
    interface CalibrationStore {
        CalibrationResult getCalibrationResult();

        void setCalibrationResult(CalibrationResult result);
    }
}
