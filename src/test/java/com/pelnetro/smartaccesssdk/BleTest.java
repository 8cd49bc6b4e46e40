/*
 * Exercises the AccessManager's BLE paths on Robolectric's shadow Bluetooth and location services.
 * It covers scanning through BleScanService, filtering and ordering sighted devices, unlock
 * outcomes, calibration checks and a few internals. Scan results are fed by hand to the callback
 * BleScanService registered with the shadow scanner, and result() builds each advertisement from a
 * MAC, an RSSI and a frame version. Helpers turn the callback API into strings, waiting with
 * AccessControlExample.await, so each assertion compares one line of text.
 */
package com.pelnetro.smartaccesssdk;

import static com.pelnetro.smartaccesssdk.AccessControlExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.pelnetro.smartaccesssdk.errors.BluetoothOffException;
import com.pelnetro.smartaccesssdk.errors.LocationPermissionDeniedException;
import com.pelnetro.smartaccesssdk.errors.LocationServiceOffException;
import com.pelnetro.smartaccesssdk.interfaces.CalibrationCallback;
import com.pelnetro.smartaccesssdk.interfaces.DeviceCallback;
import com.pelnetro.smartaccesssdk.interfaces.ProximityCallback;
import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback;
import com.pelnetro.smartaccesssdk.managers.AccessManager;
import com.pelnetro.smartaccesssdk.models.AccessPointBleDevice;
import com.pelnetro.smartaccesssdk.support.UniqueSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class BleTest extends SdkTestBase {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * One BluetoothDevice per MAC, so repeated sightings and GATT connections to a device share
     * one shadow state.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    private AccessManager access;
    private ServiceController<BleScanService> scanService;

    @Before
    public void bluetoothAndLocationOn() {
        // Meets every scan requirement up front: Bluetooth on, fine location granted, and location
        // with the network provider enabled.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        access = sdk.getAccessManager();
    }

    @Test
    public void scanRunsInTheForegroundServiceAndFeedsTheAccessLogic() {
        logIn("user-1");
        ScanCallback scan = startScan();
        assertTrue(BleScanService.isScanning);
        // startForeground ran, so the shadow holds the posted notification.
        assertNotNull(shadowOf(scanService.get()).getLastForegroundNotification());

        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:01", -50));
        // Entries read accessPointId/tag/rssi; AA:BB:CC:DD:EE:01 is ap-1's entry device.
        await(() -> scanned().equals("ap-1/entry/-50"));

        access.stopBleScan();
        // stopBleScan only asks the system to stop the service; destroy then runs onDestroy, which
        // clears isScanning and unregisters the scan callback.
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        scanService.destroy();
        assertFalse(BleScanService.isScanning);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        await(() -> scanned().isEmpty());
    }

    @Test
    public void unmetRequirementsFailTheScanInOrder() {
        // Permission is checked before the location service, and that before Bluetooth; each step
        // removes the earlier failure to expose the next.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With both providers off the location service counts as off, even though location itself
        // stays enabled from the setup.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertThrows(LocationPermissionDeniedException.class, access::startBleScan);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertThrows(LocationServiceOffException.class, access::startBleScan);
        shadowOf(adapter).setEnabled(false);
        assertThrows(BluetoothOffException.class, access::startBleScan);
    }

    @Test
    public void scannedDevicesAreKnownOnesStrongestFirstAndTheClosestIsTheStrongest() {
        logIn("user-1");
        assertEquals("NoDevicesAvailableException", closestDevice());
        ScanCallback scan = startScan();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:03", -70));
        // This MAC belongs to no access point, so it never appears in the list.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("11:22:33:44:55:66", -40));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:01", -50));

        // Known devices only, strongest first: -50 before -70, regardless of the order they were
        // seen in.
        await(() -> scanned().equals("ap-1/entry/-50, ap-2/entry/-70"));
        assertEquals("ap-1 entry", closestDevice());
    }

    @Test
    public void unlockFailsWhenLoggedOutOrWhenNoDeviceIsInSight() {
        // The login check comes before any device check.
        assertEquals("UnauthorisedException", unlock(callback -> access.bleUnlockClosestAccessPoint(callback)));
        logIn("user-1");
        // With nothing sighted the unlock fails with NoDevicesAvailableException; below, with only
        // ap-1 in sight, asking for ap-2 gives DeviceNotFoundException.
        assertEquals("NoDevicesAvailableException", unlock(callback -> access.bleUnlockAccessPoint("ap-2", callback)));

        startScan().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:01", -50));
        await(() -> !scanned().isEmpty());
        assertEquals("DeviceNotFoundException", unlock(callback -> access.bleUnlockAccessPoint("ap-2", callback)));
    }

    @Test
    public void connectionOnlyDeviceIsReachedOverGattAndTimesOutWithoutReply() {
        logIn("user-1");
        // SN-2, ap-1's exit device, is connection only.
        sightUntilReachable("AA:BB:CC:DD:EE:02", 0, "ap-1/exit/-50");

        BluetoothDevice lock = devices.get("AA:BB:CC:DD:EE:02");
        // The callback first hears the device found, then TimeOutException.
        assertEquals("ap-1 exit, TimeOutException", unlock(callback -> {
            access.bleUnlockAccessPoint("ap-1", "exit", callback);
            // A ready link that drops is reported, not connected again.
            shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            shadowOf(lock).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        }));
        // One GATT client was opened, so the drop did not lead to a reconnect.
        assertEquals(1, shadowOf(lock).getBluetoothGatts().size());

        // A reply from the closed link is ignored.
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        // This late callback arrives after the unlock has ended; the test passes as long as
        // nothing throws.
        shadowOf(gatt).getGattCallback().onMtuChanged(gatt, 23, BluetoothGatt.GATT_SUCCESS);
    }

    @Test
    public void advertisingDeviceWhoseFrameCannotBeEncryptedTimesOut() {
        logIn("user-1");
        sightUntilReachable("AA:BB:CC:DD:EE:01", 1, "ap-1/entry/-50");

        assertEquals("ap-1 entry, TimeOutException", unlock(callback -> access.bleUnlockAccessPoint("ap-1", "entry", callback)));
    }

    @Test
    public void deviceSetWorksAfterSerialization() throws Exception {
        UniqueSet<String> set = new UniqueSet<>();
        set.add("ap-1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(set);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("[ap-1]", copy.toString());
    }

    @Test
    public void proximityCallbackReachesTheAccessLogic() throws Exception {
        ProximityCallback callback = (accessPointId, tag) -> { };
        access.setProximityCallback(callback);
        // Walks private fields by name, accessController then accessLogic; renaming either breaks
        // this test.
        Object accessLogic = field(field(access, "accessController"), "accessLogic");
        assertSame(callback, field(accessLogic, "proximityCallback"));
    }

    @Test
    public void calibrationChecksDeviceSupportAndScanning() {
        logIn("user-1");
        // Checks come in order: unknown access point, then device support (exit is connection
        // only), then whether the device has been sighted.
        assertEquals("AccessPointMissingException", calibrate("ap-9", "entry"));
        assertEquals("Device doesn't support calibration", calibrate("ap-1", "exit"));
        assertEquals("DeviceNotFoundException", calibrate("ap-1", "entry"));

        startScan();
        // Starting the scan is not enough; the device must also have been seen.
        assertEquals("DeviceNotFoundException", calibrate("ap-1", "entry"));
        AtomicReference<String> outcome = new AtomicReference<>();
        access.startCalibration("ap-1", "entry", calibrationCallback(outcome));
        // Stopping right after starting keeps the callback silent, even after 3 s of looper time
        // and a further 200 ms.
        access.stopCalibration();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SystemClock.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(outcome.get());
    }

    @Test
    public void calibrationSupportFollowsTheAdvertiserAndResetClearsIt() {
        shadowOf(adapter).setEnabled(false);
        // Support is false while Bluetooth is off and true once it is on, and it stays true after
        // Bluetooth goes off again, so a positive answer is kept.
        assertFalse(access.isCalibrationSupported());
        shadowOf(adapter).setEnabled(true);
        assertTrue(access.isCalibrationSupported());
        shadowOf(adapter).setEnabled(false);
        assertTrue(access.isCalibrationSupported());

        // Writes a calibration result straight into the preferences file and key that isCalibrated
        // reads, marking the phone calibrated without running a calibration.
        app.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", 0).edit()
                .putString("CALIBRATION_RESULT", "{\"rxDevRssi\":-30,\"txDevRssi\":-20,\"rxRefRssi\":-40,\"txRefRssi\":-30}").apply();
        assertTrue(access.isCalibrated());
        access.resetCalibration();
        assertFalse(access.isCalibrated());
    }

    /** Starts the scan as the app does, then runs the service the SDK asked the system for. */
    private ScanCallback startScan() {
        access.startBleScan();
        // Robolectric only records the start request, so the test checks that it names
        // BleScanService and then builds and starts that service with the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleScanService.class.getName(), started.getComponent().getClassName());
        scanService = Robolectric.buildService(BleScanService.class, started).create().startCommand(0, 1);
        // The first callback on the shadow scanner is the one the service registered; results
        // given to it reach the SDK through externalCallback.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /**
     * Scans the device twice, at -60 and -40. The second sighting is handled after the first one's
     * frame, so the list shows their mean, -50, once the device is known to be reachable.
     */
    private void sightUntilReachable(String mac, int version, String expectedList) {
        ScanCallback scan = startScan();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(mac, -60, version));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(mac, -40, version));
        await(() -> scanned().equals(expectedList));
    }

    private ScanResult result(String mac, int rssi) {
        return result(mac, rssi, 0);
    }

    /** An advertisement with manufacturer data 89 carrying a registration ack frame of that version. */
    private ScanResult result(String mac, int rssi, int version) {
        // One advertising structure: byte 0 is the length of what follows (27 of the 28 bytes),
        // byte 1 (0xFF) marks manufacturer-specific data, and bytes 2 and 3 hold the company id in
        // little-endian order. Byte 6 carries the version, and bytes not set stay zero.
        byte[] record = new byte[28];
        record[0] = 27;
        record[1] = (byte) 0xFF;
        record[2] = 89;
        record[4] = 0x42;
        record[5] = 0x27;
        record[6] = (byte) version;
        record[7] = 0x10;
        BluetoothDevice device = devices.computeIfAbsent(mac, adapter::getRemoteDevice);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    private String scanned() {
        List<AccessPointBleDevice> seen = access.getScannedDevicesLiveData().getValue();
        // Empty string while the LiveData has no value; otherwise accessPointId/tag/rssi entries
        // joined by ", ".
        return seen == null ? "" : seen.stream().map(d -> d.accessPointId + "/" + d.tag + "/" + d.rssi).collect(Collectors.joining(", "));
    }

    private String closestDevice() {
        AtomicReference<String> outcome = new AtomicReference<>();
        access.getClosestDevice(new DeviceCallback() {
            @Override
            public void onSuccess(String accessPointId, String tag) {
                outcome.set(accessPointId + " " + tag);
            }

            @Override
            public void onFailure(Exception exception) {
                outcome.set(exception.getClass().getSimpleName());
            }
        });
        // Read without waiting, so it returns null unless the callback ran before getClosestDevice
        // returned.
        return outcome.get();
    }

    /** Runs an unlock and returns what its callback was told, in order. */
    private String unlock(Consumer<UnlockCallback> call) {
        // Synchronized since callbacks may arrive on another thread while await reads the list.
        List<String> outcome = Collections.synchronizedList(new ArrayList<>());
        call.accept(new UnlockCallback() {
            @Override
            public void onDeviceFound(String accessPointId, String tag) {
                outcome.add(accessPointId + " " + tag);
            }

            @Override
            public void onSuccess(String accessPointId, String tag, byte gateKeeperId) {
                outcome.add("success");
            }

            @Override
            public void onFailure(Exception exception) {
                outcome.add(exception.getClass().getSimpleName());
            }
        });
        // Stops at the first final entry, a name ending in Exception or "success"; earlier entries
        // stay, giving e.g. "ap-1 exit, TimeOutException".
        await(() -> outcome.stream().anyMatch(o -> o.endsWith("Exception") || o.equals("success")));
        return String.join(", ", outcome);
    }

    private String calibrate(String accessPointId, String tag) {
        AtomicReference<String> outcome = new AtomicReference<>();
        access.startCalibration(accessPointId, tag, calibrationCallback(outcome));
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    private static CalibrationCallback calibrationCallback(AtomicReference<String> outcome) {
        return new CalibrationCallback() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onFailure(Exception exception) {
                // java.* exceptions report their message (the "Device doesn't support calibration"
                // case); SDK exceptions report their simple class name.
                outcome.set(exception.getClass().getName().startsWith("java.") ? exception.getMessage() : exception.getClass().getSimpleName());
            }
        };
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
