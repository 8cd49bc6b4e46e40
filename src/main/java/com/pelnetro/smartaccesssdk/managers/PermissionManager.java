package com.pelnetro.smartaccesssdk.managers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.pelnetro.smartaccesssdk.models.AccessPoint;

import java.util.List;
import java.util.Observable;

/**
 * Interface for managing assigned access points
 */
public interface PermissionManager {

    /**
     * Get all assigned access points.
     *
     * @return assigned access points
     */
    @NonNull
    List<AccessPoint> getAccessPoints();

    /**
     * Gets an access point using its id
     * @param id access point id
     * @return access point if present, null otherwise
     */
    @Nullable AccessPoint getAccessPoint(@NonNull String id);

    /**
     * Get all assigned access points in an organisation
     * @param organisationId organisation id
     * @return assigned access points of organisation
     */
    @NonNull List<AccessPoint> getAccessPointsOfOrganisation(@NonNull String organisationId);

    /**
     * Notifies observers when the assigned access points change.
     */
    @NonNull
    Observable getAccessPointsUpdateObservable();

    /**
     * Lifecycle-aware view of the same access point list.
     */
    @NonNull
    LiveData<List<AccessPoint>> getAccessPointsLiveData();
}
