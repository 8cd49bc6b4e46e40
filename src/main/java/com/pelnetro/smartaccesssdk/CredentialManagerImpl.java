/*
 * Manages the login session and builds the device and key payloads sent to the server. logIn
 * clears any earlier session, and registerSession checks the token through the token store. It
 * then posts the device info, and attaches the public key for the returned mobile id. Only after
 * that succeeds does it save the mobile id, store the token, cache the device info and run a first
 * poll. If that poll fails, the session is logged out again. Building the key pair starts on a
 * background thread at construction, and CloudSyncManagerImpl reuses the two JSON builders here.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.pelnetro.smartaccesssdk.errors.UnauthorisedException;
import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;
import com.pelnetro.smartaccesssdk.interfaces.TokenRefreshHandler;
import com.pelnetro.smartaccesssdk.managers.CredentialManager;
import com.pelnetro.smartaccesssdk.models.payload.ClientInfo;
import com.pelnetro.smartaccesssdk.models.payload.KeyPairPayload;

import org.json.JSONException;
import org.json.JSONObject;

final class CredentialManagerImpl implements CredentialManager {
    private SdkDataStore mobileStore;
    private TokenStorage tokenStore;
    private ApiClient apiClient;
    private Context context;
    private SpintlyACServiceProvider.Managers providerState;

    /**
     * The constructor starts a background thread that loads or generates the key pair early, so
     * later payload builds usually find it ready.
     */
    CredentialManagerImpl(
            Context context,
            SdkDataStore mobileStore,
            TokenStorage tokenStore,
            ApiClient apiClient,
            SpintlyACServiceProvider.Managers providerState
    ) {
        this.tokenStore = tokenStore;
        this.mobileStore = mobileStore;
        this.apiClient = apiClient;
        this.context = context;
        this.providerState = providerState;
        // Prepare Keys
        new Thread(() -> prepareKeyPair(context)).start();
    }

    /**
     * The token is stored only here, so isLoggedIn stays false for the whole registration. It has
     * to be stored before pollData runs, because pollData refuses to work when not logged in. A
     * failed first poll calls logOut, so the login does not half-succeed.
     */
    private void onMobileRegistered(
            int mobileId,
            String subId,
            CompletionCallback callback,
            ApiResponse response
    ) {
        if (response.isSuccess()) {
            mobileStore.saveMobileId(mobileId);
            tokenStore.setAccessToken(subId);
            mobileStore.saveMobileInfo(buildDeviceInfoJson());
            providerState.cloudSyncManager.pollData(new CompletionCallback<Void>() {
                @Override
                public void completed(@Nullable Void aVoid) {
                    callback.completed(null);
                }

                @Override
                public void failed(@NonNull Throwable e) {
                    logOut();
                    callback.failed(e);
                }
            });
        } else {
            callback.failed(response.getError());
        }
    }

    /**
     * Calls getPublicKeyPem only for its side effect of creating the key pair if it is missing;
     * the PEM it returns is discarded.
     */
    private static void prepareKeyPair(Context context) {
        KeyStoreHelper.getPublicKeyPem(context);
    }

    @Override
    public int getMobileId() {
        if (!isLoggedIn()) {
            throw new UnauthorisedException("Not logged in yet");
        }
        return mobileStore.getMobileId();
    }

    @Override
    public String getSub() {
        if (!isLoggedIn()) {
            throw new UnauthorisedException("Not logged in yet");
        }
        return tokenStore.getStoredSubject();
    }

    /**
     * The presence of an access token is the only login signal. The mobile id and cached info are
     * not consulted.
     */
    @Override
    public boolean isLoggedIn() {
        return tokenStore.hasAccessToken();
    }

    @Override
    public void logIn(@NonNull String sub, @NonNull CompletionCallback<Void> callback) {
        // Clearing first means a failed registration leaves the device logged out rather than in
        // the previous session.
        logOut();
        registerSession(sub, callback);
    }

    /**
     * Clears the token and the downloaded SDK data. The stored mobile id and the cached device
     * info are left in place.
     */
    @Override
    public void logOut() {
        tokenStore.clearAccessToken();
        mobileStore.setData(null);
    }

    @Override
    public void setTokenRefreshHandler(@NonNull TokenRefreshHandler tokenRefreshHandle) {
        tokenStore.setRefreshHandler(tokenRefreshHandle);
    }

    /**
     * Only accepts a token that tokenStore.isSameAccessor ties to the current session. Violations
     * throw rather than using a callback.
     */
    @Override
    public void updateAccessToken(@NonNull String newToken) {
        if (!isLoggedIn()) {
            throw new IllegalStateException("Cannot update token. Login not done yet.");
        }
        if (!tokenStore.isSameAccessor(newToken)) {
            throw new IllegalArgumentException("Sub does not match the existing session");
        }
        tokenStore.setAccessToken(newToken);
    }

    private void onAttachPublicKeyResult(
            String subId,
            CompletionCallback callback,
            ApiResponse response
    ) {
        if (response.isSuccess()) {
            try {
                int mobileId =
                        response.getBody().getJSONObject("message").getInt("mobileId");
                JSONObject mobileBody = new JSONObject(buildMobileIdJson(mobileId));
                // The token is not stored yet, so the pending subId is passed explicitly to
                // sendWithDefaultRetry for authorisation.
                apiClient.sendWithDefaultRetry(
                        1,
                        ApiConfig.baseUrl + "/v2/mobileManagement/attachPublicKey",
                        mobileBody,
                        subId,
                        responseNew -> onMobileRegistered(mobileId, subId, callback, responseNew)
                );
            } catch (JSONException error) {
                callback.failed(error);
            }
        } else {
            callback.failed(response.getError());
        }
    }

    /**
     * Combines the key-pair id, the public key PEM, the RSA transformation string, the mobile id
     * and a constant 2. Reading the PEM may generate the key pair, under a lock, if it does not
     * exist yet.
     */
    @NonNull
    String buildMobileIdJson(int mobileId) {
        KeyPairPayload keyPairPayload = new KeyPairPayload(
                KeyStoreHelper.getOrCreateKeyPairId(context),
                KeyStoreHelper.getPublicKeyPem(context),
                KeyStoreHelper.getTransformation(),
                mobileId,
                2
        );
        return new Gson().toJson(keyPairPayload);
    }

    /**
     * Combines the stored key-pair id with the device's ANDROID_ID. CloudSyncManagerImpl compares
     * this output with its cached copy to decide whether to resend.
     */
    String buildDeviceInfoJson() {
        ClientInfo clientInfo = new ClientInfo(
                KeyStoreHelper.getOrCreateKeyPairId(context),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
        );
        return new Gson().toJson(clientInfo);
    }

    /**
     * subId is checked as an access token: first whether it is well formed, then whether it has
     * expired. Either problem is reported through the callback, never thrown, and no request is
     * sent.
     */
    void registerSession(
            @NonNull String subId,
            @NonNull CompletionCallback<Void> callback
    ) {
        if (!tokenStore.isWellFormed(subId)) {
            callback.failed(new IllegalArgumentException("Invalid Access Token"));
        } else if (tokenStore.isExpired(subId)) {
            callback.failed(new IllegalArgumentException("Access Token already expired"));
        } else {
            try {
                JSONObject mobileBody = new JSONObject(buildDeviceInfoJson());
                apiClient.sendWithDefaultRetry(
                        1,
                        ApiConfig.baseUrl + "/v2/mobileManagement/mobileInformation",
                        mobileBody,
                        subId,
                        response -> onAttachPublicKeyResult(subId, callback, response)
                );
            } catch (JSONException error) {
                callback.failed(error);
            }
        }
    }
}
