/*
 * Persists the server's SDK response in private shared preferences and keeps parsed copies in
 * memory. setData checks and writes the response, or wipes the whole preference file on null, and
 * then rebuilds the in-memory state. The sync config is stored encrypted and decrypted through
 * KeyStoreHelper on every rebuild, so a failed decrypt or an unknown format version throws from
 * setData or from the constructor. Settings getters return cached objects, while ids and mobile
 * info are read from preferences on each call.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.pelnetro.smartaccesssdk.models.payload.AccessorConfig;
import com.pelnetro.smartaccesssdk.models.payload.LoggingSettings;
import com.pelnetro.smartaccesssdk.models.payload.SdkResponse;
import com.pelnetro.smartaccesssdk.models.payload.TimeoutSettings;
import com.pelnetro.smartaccesssdk.storage.BleAccessDao;
import com.pelnetro.smartaccesssdk.storage.SpintlyAccessControlDatabase;
import com.pelnetro.smartaccesssdk.support.ChangeObservable;

import java.util.Observable;

/**
 * Holds the decoded sync config plus logging and timeout settings, all rebuilt from the
 * "com.pelnetro.smartaccesssdk.dataStorage" preferences by refreshSdkData; observers of the change
 * notifier are told after every rebuild.
 */
final class SdkDataStore {
    /**
     * Null when no sdkData is stored; AccessPointRepository turns that into an empty access point
     * list.
     */
    private AccessorConfig syncData;
    private LoggingSettings debugSettings;
    private TimeoutSettings errorParameters;
    private Observable changeNotifier = new ChangeObservable();
    private Context context;

    SdkDataStore(@NonNull Context orgContext) {
        this.context = orgContext;
        refreshSdkData();
    }

    /**
     * Decrypts first, then parses by format version, of which only 2 is known; every failure, the
     * unknown version included, is rethrown as a RuntimeException with the message Invalid data.
     */
    private AccessorConfig parseSyncData(String data, int messageVersion) {
        try {
            String sdkData = KeyStoreHelper.decryptMessage(data);
            Gson gson = new Gson();
            switch (messageVersion) {
                case 2:
                    return gson.fromJson(sdkData, AccessorConfig.class);
                default:
                    throw new IllegalArgumentException("Message Version Unknown");
            }
        } catch (Exception e) {
            throw new RuntimeException("Invalid data", e);
        }
    }

    /**
     * 0 when no version was ever stored, which parseSyncData rejects.
     */
    private int getSdkFormatVersion() {
        return context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                .getInt("sdkFormatVersion", 0);
    }

    /**
     * Each of the three parts is read on its own, so a missing debug or error entry leaves only
     * that part null.
     */
    private void refreshSdkData() {
        String sdkDataStr = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                .getString("sdkData", null);
        int sdkFormatVersion = getSdkFormatVersion();

        if (sdkDataStr != null)
            syncData = parseSyncData(sdkDataStr, sdkFormatVersion);
        else
            syncData = null;

        String debugSettingsMessage = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                .getString("debug", null);
        if (debugSettingsMessage != null) {
            Gson gson = new Gson();
            debugSettings = gson.fromJson(debugSettingsMessage, LoggingSettings.class);
        } else {
            debugSettings = null;
        }

        String errorParametersMessage = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                .getString("errorParameters", null);
        if (errorParametersMessage != null) {
            Gson gson = new Gson();
            errorParameters = gson.fromJson(errorParametersMessage, TimeoutSettings.class);
        } else {
            errorParameters = null;
        }

        // Fires once, after all three fields are set, so observers reading any getter see the
        // rebuilt values.
        changeNotifier.notifyObservers();
    }

    /**
     * Looks the database up through getInstance on each call rather than caching the DAO here.
     */
    BleAccessDao getRecordDao() {
        return SpintlyAccessControlDatabase.getInstance(context).bleAccessDao();
    }

    void saveMobileId(int mobileId) {
        context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                .edit()
                .putInt("mobileId", mobileId)
                .apply();
    }

    void setData(@Nullable SdkResponse sdkResponse) {
        if (sdkResponse != null) {
            // A response made for a different key pair is rejected before anything is written.
            String myKeyPairId = KeyStoreHelper.getOrCreateKeyPairId(context);
            if (!myKeyPairId.equals(sdkResponse.getKeyPairId())) {
                throw new RuntimeException("Invalid data", new IllegalArgumentException("Key pair Id mismatch"));
            }

            String newSdkData = sdkResponse.getSdkData();
            if (newSdkData != null) {
                // Validate that the new data can be decrypted and parsed before storing it
                parseSyncData(newSdkData, sdkResponse.getSdkFormatVersion());
            }

            if (newSdkData != null) {
                context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                        .edit()
                        .putString("sdkData", newSdkData)
                        // The format version belongs to the payload, so a response without one
                        // keeps the version of the payload that stays stored.
                        .putInt("sdkFormatVersion", sdkResponse.getSdkFormatVersion())
                        .apply();
            } else {
                // With no new payload, stored sdkData is kept only if the ids match: stored id 7
                // with response id 7 keeps it, response id 8 removes it.
                if (sdkResponse.getSdkDataId() != getSdkDataId())
                    context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                            .edit()
                            .remove("sdkData")
                            .apply();
            }

            // Written after the comparison above, because that comparison reads the previously
            // stored id.
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("sdkDataId", sdkResponse.getSdkDataId())
                    .apply();

            // Debug and error settings are replaced whole; if the response has none, the stored
            // entry is removed.
            if (sdkResponse.getDebug() != null) {
                Gson gson = new Gson();
                String debugSettingsJsonString = gson.toJson(sdkResponse.getDebug());
                context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                        .edit()
                        .putString("debug", debugSettingsJsonString)
                        .apply();
            } else {
                context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                        .edit()
                        .remove("debug")
                        .apply();
            }

            if (sdkResponse.getError() != null) {
                Gson gson = new Gson();
                String errorParametersJsonString = gson.toJson(sdkResponse.getError());
                context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                        .edit()
                        .putString("errorParameters", errorParametersJsonString)
                        .apply();
            } else {
                context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                        .edit()
                        .remove("errorParameters")
                        .apply();
            }

        } else {
            // A null response clears every key in this preference file, mobileId and mobileInfo
            // included.
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        }

        // apply updates the in-memory preferences at once, so this rebuild sees the writes above
        // before they reach disk; without sdkData the sync config becomes null.
        refreshSdkData();
    }

    void saveMobileInfo(String deviceInfo) {
        if (deviceInfo != null) {
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                    .edit()
                    .putString("mobileInfo", deviceInfo)
                    .apply();
        } else {
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                    .edit()
                    .remove("mobileInfo")
                    .apply();
        }
    }

    /**
     * 0 when no id has been stored; setData compares the response's id against this.
     */
    int getSdkDataId() {
        return context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getInt("sdkDataId", 0);
    }

    public Observable getChangeNotifier() {
        return changeNotifier;
    }

    LoggingSettings getDebugSettings() {
        return debugSettings;
    }

    TimeoutSettings getErrorParameters() {
        return errorParameters;
    }

    /**
     * Prefers the id inside the sync config; without one it returns the saved mobileId, or 0 if
     * none is saved, as after a null setData.
     */
    int getMobileId() {
        if (syncData != null) {
            return syncData.getMobileId();
        } else {
            return context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getInt("mobileId", 0);
        }
    }

    String getMobileInfo() {
        return context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                .getString("mobileInfo", null);
    }

    AccessorConfig getSyncData() {
        return syncData;
    }
}
