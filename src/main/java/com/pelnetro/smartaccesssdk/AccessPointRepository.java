/*
 * Exposes the access points from the stored sync config through the PermissionManager interface.
 * The list is rebuilt from SdkDataStore's sync data at construction and again each time the
 * store's change notifier fires. Every rebuild posts the new list to LiveData and then notifies
 * this class's own observable. Readers get an unmodifiable view or a freshly filtered list, and
 * lookups scan the list linearly.
 */
package com.pelnetro.smartaccesssdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelnetro.smartaccesssdk.managers.PermissionManager;
import com.pelnetro.smartaccesssdk.models.AccessPoint;
import com.pelnetro.smartaccesssdk.models.payload.AccessPointPayload;
import com.pelnetro.smartaccesssdk.models.payload.AccessorConfig;
import com.pelnetro.smartaccesssdk.models.payload.DevicePayload;
import com.pelnetro.smartaccesssdk.support.ChangeObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

final class AccessPointRepository implements PermissionManager {
    private List<AccessPoint> accessPoints;
    /**
     * Observers added through getAccessPointsUpdateObservable are notified after each rebuild from
     * the data store.
     */
    private Observable changeNotifier = new ChangeObservable();
    private MutableLiveData<List<AccessPoint>> accessPointsLiveData = new MutableLiveData<>();

    AccessPointRepository(SdkDataStore dataStore) {
        // With no stored sync config the list is empty rather than null, so every getter can
        // iterate without a null check.
        accessPoints = (dataStore.getSyncData() == null ? Collections.emptyList() : toAccessPoints(dataStore.getSyncData()));
        // postValue rather than setValue, because this can run off the main thread; LiveData
        // observers receive the value once the main thread handles it.
        accessPointsLiveData.postValue(getAccessPoints());

        dataStore.getChangeNotifier().addObserver((o, arg) -> AccessPointRepository.this.onSyncDataChanged(dataStore, o, arg));
    }

    /**
     * Converts each non-null payload into an AccessPoint, reducing its devices to their device
     * type strings; a type appears once per device, so two devices of one type give two entries.
     * Null payloads are skipped.
     */
    private List<AccessPoint> toAccessPoints(AccessorConfig syncData) {
        List<AccessPoint> accessPointList = new ArrayList<>();
        for (AccessPointPayload payload : syncData.getAccessPoints()) {
            if (payload != null) {
                List<String> deviceTypes = new ArrayList<>();
                for (DevicePayload device: payload.getDevices()) {
                    deviceTypes.add(device.getDeviceType());
                }
                accessPointList.add(new AccessPoint(
                        payload.getId(),
                        payload.getOrgIds(),
                        payload.getName(),
                        deviceTypes,
                        payload.isRemoteAccess(),
                        payload.isProximityAccess(),
                        payload.isTapToAccess(),
                        payload.isClickToAccess(),
                        payload.isGestureUnlock(),
                        payload.getCustomAttribute(),
                        payload.getSiteName(),
                        payload.getSiteLocation()
                ));
            }
        }
        return accessPointList;
    }

    private void onSyncDataChanged(SdkDataStore dataStore, Observable o, Object arg) {
        // The field is replaced with a new list instead of edited in place, so an unmodifiable
        // view handed out earlier keeps showing the previous list.
        accessPoints = (dataStore.getSyncData() == null ? Collections.emptyList() : toAccessPoints(dataStore.getSyncData()));
        accessPointsLiveData.postValue(getAccessPoints());
        // Runs after the field is replaced, so observers reading getAccessPoints in their callback
        // already get the new list.
        changeNotifier.notifyObservers();
    }

    @Override
    @Nullable
    public AccessPoint getAccessPoint(@NonNull String accessPointId) {
        for (AccessPoint accessPoint : accessPoints) {
            // Comparing from the argument side means an access point with a null id never matches.
            if (accessPointId.equals(accessPoint.id)) {
                return accessPoint;
            }
        }
        return null;
    }

    @Override
    @NonNull
    public List<AccessPoint> getAccessPoints() {
        return Collections.unmodifiableList(accessPoints);
    }

    @Override
    @NonNull
    public LiveData<List<AccessPoint>>  getAccessPointsLiveData() {
        return accessPointsLiveData;
    }

    @Override
    @NonNull
    public List<AccessPoint> getAccessPointsOfOrganisation(@NonNull String orgId) {
        List<AccessPoint> result = new ArrayList<>();
        for (AccessPoint accessPoint: accessPoints) {
            // An access point listed under several organisations is returned for each of them; a
            // new list is built on every call.
            if (accessPoint.organisationIds.contains(orgId)) {
                result.add(accessPoint);
            }
        }
        return result;
    }

    @Override
    @NonNull
    public Observable getAccessPointsUpdateObservable() {
        return changeNotifier;
    }
}
