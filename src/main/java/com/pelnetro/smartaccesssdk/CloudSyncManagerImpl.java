/*
 * Keeps this device's registration and its downloaded SDK data in step with the server, and
 * uploads locally stored access records and diagnostic log files. pollData first checks the login,
 * then syncMobileInformation re-sends device info only when it differs from the cached copy (a
 * mobileInformation call, then attachPublicKey, then saving the mobile id), and finally
 * syncDataSilent fetches the SDK data for the stored mobile id and data id and stores it. A poll
 * also runs, with its result ignored, whenever the foreground state manager reports a change while
 * the app is in the foreground. Access records and log files are uploaded on new threads, and
 * local copies are deleted only after the server accepts them.
 */
package com.pelnetro.smartaccesssdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnetro.smartaccesssdk.errors.UnauthorisedException;
import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;
import com.pelnetro.smartaccesssdk.managers.CloudSyncManager;
import com.pelnetro.smartaccesssdk.models.payload.SdkResponse;
import com.pelnetro.smartaccesssdk.storage.BleAccessDao;
import com.pelnetro.smartaccesssdk.storage.SpintlyBleAccessData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudSyncManagerImpl implements CloudSyncManager {
    private ApiClient apiClient;
    private SdkDataStore mobileStore;
    /**
     * Shared container of the other managers; this class reads credentialManager for login state,
     * subject and payload JSON, and foregroundStateManager for the poll trigger.
     */
    private SpintlyACServiceProvider.Managers providerState;
    private DebugLogger diagnosticLogStore;

    CloudSyncManagerImpl(
            ApiClient apiClient,
            SdkDataStore mobileStore,
            SpintlyACServiceProvider.Managers sdkManagers,
            DebugLogger diagnosticLogStore
    ) {
        this.apiClient = apiClient;
        this.mobileStore = mobileStore;
        this.providerState = sdkManagers;
        this.diagnosticLogStore = diagnosticLogStore;
        // Registers for every foreground-state notification, so each transition can start a poll
        // without the host app calling pollData itself.
        sdkManagers.foregroundStateManager.observe((observable, object) -> {
            this.onSessionChanged(sdkManagers, observable, object);
        });
    }

    /**
     * Last step of the device-info sync. Saving the mobile id and a freshly built device-info JSON
     * as the cache means the next syncMobileInformation comparison finds them equal and skips both
     * requests.
     */
    private void onAttachMobileResult(
            int mobileId,
            CompletionCallback callback,
            ApiResponse response
    ) {
        if (response.isSuccess()) {
            mobileStore.saveMobileId(mobileId);
            mobileStore.saveMobileInfo(providerState.credentialManager.buildDeviceInfoJson());
            callback.completed(null);
        } else {
            callback.failed(response.getError());
        }
    }

    /**
     * The observable and its argument are not used; only the current foreground state decides
     * whether to poll. Failures, including the "Not logged in yet" error, are dropped on purpose
     * because no caller is waiting.
     */
    private void onSessionChanged(
            SpintlyACServiceProvider.Managers managers,
            Observable observable,
            Object object
    ) {
        if (managers.foregroundStateManager.isInForeground()) {
            pollData(new CompletionCallback<Void>() {
                @Override
                public void completed(@Nullable Void aVoid) {
                    // ignore
                }

                @Override
                public void failed(
                        @NonNull Throwable error
                ) {
                    // ignore
                }
            });
        }
    }

    /**
     * The cached and new device info are parsed and compared as JSON trees rather than raw
     * strings, so formatting differences alone do not cause a resend. When there is no cache or
     * the trees differ, the two-request chain runs; otherwise the step completes at once.
     */
    private void syncMobileInformation(CompletionCallback<Void> callback) {
        String cached = mobileStore.getMobileInfo();
        String newDeviceInfo = providerState.credentialManager.buildDeviceInfoJson();
        //Skip re-sending if already saved
        if (cached == null
                ||
                !((JsonObject) JsonParser.parseString(newDeviceInfo)).equals((JsonObject) JsonParser.parseString(cached))) {
            // The catch only covers building the request body. Network or server failures come
            // back through the response handler instead.
            try {
                JSONObject mobileBody =
                        new JSONObject(providerState.credentialManager.buildDeviceInfoJson());
                apiClient.sendAuthorizedRequest(
                        1,
                        ApiConfig.baseUrl + "/v2/mobileManagement/mobileInformation",
                        mobileBody,
                        response -> onAttachPublicKeyResult(callback, response)
                );
            } catch (JSONException error) {
                callback.failed(error);
            }
        }
        else {
            callback.completed(null);
        }
    }

    private void onAttachPublicKeyResult(
            CompletionCallback callback,
            ApiResponse response
    ) {
        if (response.isSuccess()) {
            try {
                // Reads the id from a reply such as {"message":{"mobileId":42}}, giving 42. The id
                // is saved only after the attachPublicKey request for it succeeds.
                int mobileId =
                        response.getBody().getJSONObject("message").getInt("mobileId");
                JSONObject mobileIdBody =
                        new JSONObject(providerState.credentialManager.buildMobileIdJson(mobileId));
                apiClient.sendAuthorizedRequest(
                        1,
                        ApiConfig.baseUrl + "/v2/mobileManagement/attachPublicKey",
                        mobileIdBody,
                        responseNew -> onAttachMobileResult(mobileId, callback, responseNew)
                );
            } catch (JSONException error) {
                callback.failed(error);
            }
        } else {
            callback.failed(response.getError());
        }
    }

    /**
     * The order matters: syncDataSilent builds its URL from the stored mobile id, so it runs only
     * after the device-info step has completed.
     */
    @Override
    public void pollData(@NonNull CompletionCallback<Void> callback) {
        if (!providerState.credentialManager.isLoggedIn()) {
            callback.failed(new UnauthorisedException("Not logged in yet"));
            return;
        }
        syncMobileInformation(new CompletionCallback<Void>() {
            @Override
            public void completed(@Nullable Void aVoid) {
                syncDataSilent(callback);
            }

            @Override
            public void failed(@NonNull Throwable e) {
                callback.failed(e);
            }
        });
    }

    private void syncDataSilent(CompletionCallback<Void> callback) {
        // With a stored mobile id of 42 and a data id of 7, the request path ends in
        // /v2/mobileManagement/mobile/42/getSdkData/7.
        apiClient.sendGetRequest(
                ApiConfig.baseUrl
                        + "/v2/mobileManagement/mobile/"
                        + mobileStore.getMobileId()
                        + "/getSdkData/"
                        + mobileStore.getSdkDataId(),
                response -> {
                    onSdkDataResult(callback, response);
                }
        );
    }

    /**
     * Handles the SDK data reply. If "message" is absent, optJSONObject returns null and the
     * toString call throws, which the catch reports as a failure.
     */
    private void onSdkDataResult(
            CompletionCallback<Void> callback,
            ApiResponse response
    ) {
        if (response.isSuccess()) {
            // The completed flag keeps the callback from firing twice. Once completed has been
            // called, exceptions thrown by the caller's handler or by the log-upload setup are
            // swallowed rather than reported as a failure.
            boolean completed = false;
            try {
                JSONObject message = response.getBody().optJSONObject("message");
                String sdkDataJson = message.toString();
                saveSdkData(sdkDataJson);
                // The callback completes before the log upload, and any error after that is
                // ignored.
                completed = true;
                callback.completed(null);
                // Null debug settings mean no upload. Log upload happens only when the settings
                // exist and enable it.
                if (mobileStore.getDebugSettings()!=null && mobileStore.getDebugSettings().isLogUploadEnabled()) {
                    syncDiagnosticLogs(new CompletionCallback<Void>() {
                        @Override
                        public void completed(@Nullable Void unused) {
                            //Ignore
                        }

                        @Override
                        public void failed(@NonNull Throwable throwable) {
                            //Ignore
                        }
                    });
                }
            } catch (Throwable error) {
                if (!completed) {
                    callback.failed(error);
                }
            }
        } else {
            callback.failed(response.getError());
        }
    }

    /**
     * The DAO is fetched on the calling thread, while the query, the upload and the deletion run
     * on background threads. The callback may therefore arrive on a thread other than the
     * caller's.
     */
    @Override
    public void syncAccessLogs(@NonNull CompletionCallback<Void> callback) {
        if (!providerState.credentialManager.isLoggedIn()) {
            callback.failed(new UnauthorisedException("Not logged in yet"));
            return;
        }
        BleAccessDao accessDao = mobileStore.getRecordDao();
        new Thread(() -> uploadAccessLogs(accessDao, callback)).start();
    }

    private void uploadAccessLogs(BleAccessDao dao, CompletionCallback callback) {
        // Only records stored for the currently logged-in subject are sent.
        List<SpintlyBleAccessData> records =
                dao.findBySub(providerState.credentialManager.getSub());
        // An empty result completes without any network call.
        if (records.isEmpty()) {
            callback.completed(null);
            return;
        }
        sendAccessRecords(records, new CompletionCallback<Void>() {
            @Override
            public void completed(@Nullable Void aVoid) {
                // Deletes exactly the records that were sent, on a new thread. Records stored
                // after the query stay behind for the next sync.
                new Thread(() -> deleteAndComplete(dao, records, callback)).start();
            }

            @Override
            public void failed(@NonNull Throwable throwable) {
                callback.failed(throwable);
            }
        });
    }

    @Override
    public void syncDiagnosticLogs(@NonNull CompletionCallback<Void> callback) {
        if (!providerState.credentialManager.isLoggedIn()) {
            callback.failed(new UnauthorisedException("Not logged in yet"));
            return;
        }
        // The file list is captured before clearCurrentLogFile is called, so the upload works from
        // that snapshot.
        List<File> logFiles = diagnosticLogStore.listLogFiles();
        diagnosticLogStore.clearCurrentLogFile();
        new Thread(() -> sendDiagnosticLogs(logFiles, callback)).start();
    }

    private void sendDiagnosticLogs(List<File> files, CompletionCallback callback) {
        sendFilesRecursive(files, callback);
    }

    private static void deleteAndComplete(
            BleAccessDao dao,
            List<SpintlyBleAccessData> data,
            CompletionCallback callback
    ) {
        dao.delete(data.toArray(new SpintlyBleAccessData[]{}));
        callback.completed(null);
    }

    /**
     * Uploads files one at a time, with each step started from the previous upload's response.
     * Each step copies the list, so the caller's list is never changed. For [a, b, c] with b
     * missing: a is uploaded and then deleted, b is skipped without error, c is uploaded and
     * deleted, and then the callback completes.
     */
    private void sendFilesRecursive(List<File> files, CompletionCallback<Void> callback) {
        List<File> leftOvers = new ArrayList<>(files);
        if (leftOvers.isEmpty()) {
            callback.completed(null);
            return;
        }
        File file = leftOvers.get(0);
        leftOvers.remove(0);
        if (file.exists()) {
            apiClient.uploadLogFile(
                    ApiConfig.baseUrl + "/v2/mobileEvents/mobiles/" + mobileStore.getMobileId()+"/logs",
                    file,
                    response -> onLogFileSent(file, leftOvers, callback, response)
            );
        }
        else {
            sendFilesRecursive(leftOvers, callback);
        }
    }

    /**
     * The result of the delete call is not checked. On failure, the current file and all remaining
     * files stay on disk and the chain stops.
     */
    private void onLogFileSent(
            File file,
            List<File> leftOvers,
            CompletionCallback callback,
            ApiResponse response
    ) {
        if (response.isSuccess()) {
            file.delete();
            sendFilesRecursive(leftOvers, callback);
        } else {
            callback.failed(response.getError());
        }
    }

    /**
     * A null string clears the stored data. Otherwise Gson maps the JSON onto SdkResponse before
     * storing it.
     */
    private void saveSdkData(String sdkData) {
        if (sdkData == null) {
            mobileStore.setData(null);
        }
        else {
            SdkResponse response = new Gson().fromJson(sdkData, SdkResponse.class);
            mobileStore.setData(response);
        }
    }

    private void sendAccessRecords(
            List<SpintlyBleAccessData> records,
            CompletionCallback<Void> callback
    ) {
        // Only fields marked with Gson's @Expose are serialised into each record.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        JSONArray json = new JSONArray();
        JSONObject body = new JSONObject();
        // Each record gets the current time in whole seconds (for example 12345678 ms becomes
        // 12345) and delayed=true. The body takes the form {"records":[...]}. A JSON error on any
        // record fails the whole batch before any request is sent.
        for (SpintlyBleAccessData data : records) {
            try {
                JSONObject object = new JSONObject(gson.toJson(data));
                object.put("apiCalledMobileTime", System.currentTimeMillis() / 1000);
                object.put("delayed", true);
                json.put(object);
            } catch (JSONException e) {
                callback.failed(e);
                return;
            }
        }
        try {
            body.put("records", json);
        } catch (JSONException e) {
            callback.failed(e);
            return;
        }
        // This upload uses sendPostRequest and a /mobileEvents/v3 path, unlike the
        // mobileManagement calls above.
        apiClient.sendPostRequest(
                ApiConfig.baseUrl + "/mobileEvents/v3/batchAccessHistory",
                body,
                response -> onSendResult(callback, response)
        );
    }

    private void onSendResult(
            CompletionCallback callback,
            ApiResponse response
    ) {
        if (response.isSuccess()) {
            callback.completed(null);
        } else {
            callback.failed(response.getError());
        }
    }
}
