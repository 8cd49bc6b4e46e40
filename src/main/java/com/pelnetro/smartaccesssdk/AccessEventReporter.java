/*
 * Reports access events and SDK log messages to the backend. An access event is built on a new
 * thread, saved to the local record table, and posted as a one-element batch. The row ids from
 * that insert go to the success callback so it deletes exactly those rows, while a failed upload
 * leaves them stored and registers the sync job again. SDK logs are wrapped in a
 * messageType/messageData envelope and posted without being stored. Both URLs are built from
 * ApiConfig.baseUrl at call time, so they follow whatever environment is active then.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelnetro.smartaccesssdk.broadcast.SpintlyACJobService;
import com.pelnetro.smartaccesssdk.managers.CredentialManager;
import com.pelnetro.smartaccesssdk.storage.SpintlyBleAccessData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccessEventReporter {
    private Context context;
    private CredentialManager credentialManager;
    private SdkDataStore dataStore;
    private ApiClient apiClient;

    AccessEventReporter(Context orgContext, CredentialManager credentialManager, SdkDataStore dataStore, ApiClient apiClient) {
        this.context = orgContext;
        this.credentialManager = credentialManager;
        this.dataStore = dataStore;
        this.apiClient = apiClient;

        // The sync job is registered as soon as the reporter is built, and again after each failed
        // upload in onRecordsSent.
        SpintlyACJobService.register(context, JobIds.SYNC_JOB_ID);
    }

    private void retryIfFailed(ApiResponse result) {
        if (!result.isSuccess()) {
            result.getError();
        }
    }

    private void sendAccessRecord(String deviceSerialNumber, int mobileId, long accessDeviceTime, int customParameter, String mobileAccessMode, int ackRxRssi, Integer ackTxRssi) {
        // Epoch seconds, not milliseconds; the same value goes into the stored record and into
        // apiCalledMobileTime.
        long mobileTimeStamp = System.currentTimeMillis() / 1000;
        SpintlyBleAccessData bleAccessData = new SpintlyBleAccessData(credentialManager.getSub(), deviceSerialNumber, mobileId, mobileTimeStamp, accessDeviceTime, customParameter, mobileAccessMode, ackRxRssi, ackTxRssi);

        // Store the record locally first; it is deleted once the upload succeeds
        long[] insertCount = dataStore.getRecordDao().insert(new SpintlyBleAccessData[]{bleAccessData});

        // Only fields annotated with @Expose are serialized, so the request carries just the
        // annotated fields of the record.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject dataObject = new JSONObject(gson.toJson(bleAccessData));
            // These keys are added to the request body only, not to the stored row; delayed is
            // false because this upload follows the record's creation directly.
            dataObject.put("apiCalledMobileTime", mobileTimeStamp);
            dataObject.put("delayed", false);
            jsonArray.put(dataObject);

            JSONObject body = new JSONObject();
            body.put("records", jsonArray);

            String url = ApiConfig.baseUrl + "/mobileEvents/v3/batchAccessHistory";

            // insertCount holds the row ids returned by the insert, not a count; it is passed to
            // the callback so only these rows are deleted.
            apiClient.sendPostRequest(url, body, (result) -> AccessEventReporter.this.onRecordsSent(insertCount, result));

        } catch (JSONException e) {
            //ignore
        }
    }

    private void deleteRecords(long[] insertCount) {
        dataStore.getRecordDao().deleteByIds(insertCount);
    }

    /**
     * On success the rows are deleted on a new thread, keeping database work off whatever thread
     * runs the callback; on failure the rows stay and the sync job is registered again.
     */
    private void onRecordsSent(long[] insertCount, ApiResponse result) {
        if (result.isSuccess()) {
            new Thread(() -> AccessEventReporter.this.deleteRecords(insertCount)).start();
        } else {
            SpintlyACJobService.register(context, JobIds.SYNC_JOB_ID);
        }

    }

    /**
     * mobileId comes from the data store, which falls back to the saved id when no sync config is
     * loaded; a JSONException drops the message without sending anything.
     */
    void sendSdkLog(String messageId, String source, int version, JSONObject message) {
        try {
            long mobileTime = System.currentTimeMillis() / 1000;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("messageType", messageId);

            JSONObject msgContent = new JSONObject();
            msgContent.put("module", source);
            msgContent.put("version", version);
            msgContent.put("mobileId", dataStore.getMobileId());
            msgContent.put("data", message);
            msgContent.put("mobileTime", mobileTime);
            msgContent.put("apiCalledMobileTime", mobileTime);
            msgContent.put("delayed", false);

            jsonObject.put("messageData", msgContent);

            String url = ApiConfig.baseUrl + "/v2/mobileEvents/sdkLogs";
            apiClient.sendPostRequest(url, jsonObject, (result) -> AccessEventReporter.this.retryIfFailed(result));
        } catch (JSONException e) {
            //ignore
        }

    }

    /**
     * Does nothing unless the credential manager reports a login; the insert and the request run
     * on a new thread, so the caller does not wait on the database or the network.
     */
    void reportAccessRecord(String deviceSerialNumber, int mobileId, long accessDeviceTime, int customParameter, String mobileAccessMode, int ackRxRssi, @Nullable Integer ackTxRssi) {
        if (!credentialManager.isLoggedIn())
            return;

        new Thread(() -> AccessEventReporter.this.sendAccessRecord(deviceSerialNumber, mobileId, accessDeviceTime, customParameter, mobileAccessMode, ackRxRssi, ackTxRssi)).start();
    }
}
