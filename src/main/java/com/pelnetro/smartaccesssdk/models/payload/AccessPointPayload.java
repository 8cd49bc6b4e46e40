/*
 * Gson model for one access point in the configuration JSON, with its permission flags, proximity
 * settings and list of devices. It declares no constructor, so fields start at Java defaults and
 * only keys present in the JSON change them.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccessPointPayload {
    /**
     * Accepts either "id" or "accessPointId" as the JSON key; if both appear, Gson keeps the one
     * that comes last.
     */
    @SerializedName(value = "id", alternate = "accessPointId")
    private String id;

    /**
     * The key is singular but holds a JSON array of id strings.
     */
    @SerializedName(value = "orgId")
    private List<String> orgIds;

    @SerializedName(value = "name")
    private String name;

    /**
     * Missing boolean keys read as false, so an access point grants no permission its JSON does
     * not list.
     */
    @SerializedName(value = "proximityAccess")
    private boolean proximityAccess;

    @SerializedName(value = "remoteAccess")
    private boolean remoteAccess;

    @SerializedName(value = "tapToAccess")
    private boolean tapToAccess;

    @SerializedName(value = "clickToAccess")
    private boolean clickToAccess;

    @SerializedName(value = "gestureUnlock")
    private boolean gestureUnlock;

    @SerializedName(value = "sendDataToCloud")
    private boolean sendDataToCloud;

    /**
     * Missing numeric keys read as 0, because this class sets no field defaults, unlike
     * AccessLimits.
     */
    @SerializedName(value = "offsetClickToAccess")
    private int offsetClickToAccess;

    @SerializedName(value = "clickToAccessType")
    private String clickToAccessType;

    @SerializedName(value = "proximitySettings")
    private ProximitySettings proximitySettings;

    @SerializedName(value = "authType")
    private String authType;

    /**
     * Left null when the key is absent, so callers of getDevices must guard against null.
     */
    @SerializedName(value = "devices")
    private List<DevicePayload> devices;

    @SerializedName(value = "customAttribute")
    private String customAttribute;

    @SerializedName(value = "siteName")
    private String siteName;

    @SerializedName(value = "siteLocation")
    private String siteLocation;

    public String getClickToAccessType() {
        return clickToAccessType;
    }

    public String getCustomAttribute() {
        return customAttribute;
    }

    public List<DevicePayload> getDevices() {
        return devices;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOffsetClickToAccess() {
        return offsetClickToAccess;
    }

    public List<String> getOrgIds() {
        return orgIds;
    }

    public ProximitySettings getProximitySettings() {
        return proximitySettings;
    }

    public String getSiteLocation() {
        return siteLocation;
    }

    public String getSiteName() {
        return siteName;
    }

    public boolean isClickToAccess() {
        return clickToAccess;
    }

    public boolean isGestureUnlock() {
        return gestureUnlock;
    }

    public boolean isProximityAccess() {
        return proximityAccess;
    }

    public boolean isRemoteAccess() {
        return remoteAccess;
    }

    public boolean isTapToAccess() {
        return tapToAccess;
    }
}
