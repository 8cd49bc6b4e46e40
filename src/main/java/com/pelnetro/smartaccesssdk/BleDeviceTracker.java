/*
 * Turns BLE sightings into a throttled LiveData list of nearby access-point devices, strongest
 * signal first. Sightings are stored per MAC address, and a sighting while idle posts a publish to
 * a private handler thread. While the list is non-empty, each publish schedules another one second
 * later and a refresh five seconds later. A publish with no sighting since the previous one, or
 * with no device seen in the last five seconds, sets scanning to false so that the next sighting
 * starts a publish again.
 */
package com.pelnetro.smartaccesssdk;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelnetro.smartaccesssdk.models.AccessPointBleDevice;
import com.pelnetro.smartaccesssdk.models.BleDeviceInfo;
import com.pelnetro.smartaccesssdk.models.ConnectionState;
import com.pelnetro.smartaccesssdk.models.MacAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class BleDeviceTracker {
    /**
     * Latest connection state per MAC address; concurrent because sightings are written on the
     * caller's thread while publishes read it on the handler thread.
     */
    private final ConcurrentHashMap<MacAddress, ConnectionState> devicesByKey = new ConcurrentHashMap<>();
    private final AccessPointList accessPoints;
    private final MutableLiveData<List<AccessPointBleDevice>> liveDevices = new MutableLiveData<>();

    private final Handler handler;
    /**
     * Set when a publish found devices and rescheduled itself; while it is true, recordSighting
     * leaves publishing to the scheduled runs.
     */
    private volatile boolean scanning;
    private volatile long lastSightingTime;
    private volatile long lastPublishTime;

    BleDeviceTracker(AccessPointList accessPoints) {
        this.accessPoints = accessPoints;
        HandlerThread thread = new HandlerThread(BleDeviceTracker.class.getCanonicalName());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private static int compareRssi(AccessPointBleDevice a, AccessPointBleDevice b) {
        // Sorts by descending RSSI: for a = -50 and b = -70 this gives -70 - (-50) = -20, so -50
        // comes first.
        return b.rssi - a.rssi;
    }

    private void publishDevices() {
        // Nothing was sighted since the last publish, so the posted list stands; clearing scanning
        // lets the next sighting post a publish at once.
        if (lastPublishTime > lastSightingTime) {
            scanning = false;
        } else {
            List<AccessPointBleDevice> publishList = new ArrayList<>();
            // Iterates the known access points, not the sightings, so a sighted address with no
            // matching entry is not published.
            for (BleDeviceInfo device: accessPoints) {
                ConnectionState connectionState = devicesByKey.get(device.getAddress());
                // Skip devices not seen within the last 5 seconds
                if (connectionState == null || System.currentTimeMillis() - connectionState.getTimestamp() > 5 * 1000) {
                    continue;
                }

                publishList.add(
                        new AccessPointBleDevice(
                                device.getId(),
                                device.getTag(),
                                !device.isConnModeOnly(),
                                connectionState.getLastRssi()
                        )
                );
            }
            Collections.sort(publishList, BleDeviceTracker::compareRssi);

            liveDevices.postValue(Collections.unmodifiableList(publishList));
            if (!publishList.isEmpty()) {
                scanning = true;
                // Drops all pending publishes and refreshes before scheduling, so at most one pair
                // of future runs is queued.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(this::publishDevices, 1000);
                handler.postDelayed(this::refreshAndPublish, 5000);
            } else {
                scanning = false;
            }
        }
        // Set even when nothing was published, so a later publish only goes ahead after a newer
        // sighting or a refresh.
        lastPublishTime = System.currentTimeMillis();
    }

    private void refreshAndPublish() {
        // Moving the sighting time forward forces the next publish past its no-change check, so
        // devices that stop advertising drop out after five seconds without any new sighting.
        lastSightingTime = System.currentTimeMillis();
        publishDevices();
    }

    void recordSighting(BleDeviceInfo device, ConnectionState connectionState) {
        devicesByKey.put(device.getAddress(), connectionState);
        lastSightingTime = System.currentTimeMillis();
        // While a cycle is running, the publish scheduled within the next second picks this
        // sighting up.
        if (!scanning) {
            handler.post(this::publishDevices);
        }
    }

    void clearSightings() {
        devicesByKey.clear();
        lastSightingTime = System.currentTimeMillis();
        // Publishes on the handler, after any publish already running there, so the empty list is
        // the last one posted.
        handler.post(this::publishDevices);
    }

    LiveData<List<AccessPointBleDevice>> getLiveDevices() {
        return liveDevices;
    }
}
