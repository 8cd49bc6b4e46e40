/*
 * Holds one access point as an immutable value: every field is final and set once by the
 * constructor, so changing a permission or label means building a new instance. The two lists are
 * stored as passed, so their contents can still change through any other holder of the same list.
 */
package com.pelnetro.smartaccesssdk.models;

import java.util.List;

public final class AccessPoint {

    public final String id;
    public final String name;
    public final String siteName;
    public final String siteLocation;
    public final boolean hasProximityAccessPermission;
    public final boolean hasRemoteAccessPermission;
    public final boolean hasTapToAccessPermission;
    public final boolean hasClickToAccessPermission;
    public final List<String> deviceTags;
    public final List<String> organisationIds;
    public final boolean hasGestureUnlockPermission;
    public final String customAttribute;

    /**
     * Parameter order differs from field order: organisationIds comes second and siteName and
     * siteLocation come last, so positional calls must follow this signature, not the field list.
     */
    public AccessPoint(String id, List<String> organisationIds, String name,
                       List<String> deviceTags, boolean hasRemoteAccessPermission,
                       boolean hasProximityAccessPermission, boolean hasTapToAccessPermission, boolean hasClickToAccessPermission,
                       boolean hasGestureUnlockPermission, String customAttribute, String siteName, String siteLocation) {
        this.id = id;
        this.organisationIds = organisationIds;
        this.name = name;
        this.deviceTags = deviceTags;
        this.hasRemoteAccessPermission = hasRemoteAccessPermission;
        this.hasProximityAccessPermission = hasProximityAccessPermission;
        this.hasTapToAccessPermission = hasTapToAccessPermission;
        this.hasClickToAccessPermission = hasClickToAccessPermission;
        this.hasGestureUnlockPermission = hasGestureUnlockPermission;
        this.customAttribute = customAttribute;
        this.siteName = siteName;
        this.siteLocation = siteLocation;
    }
}
