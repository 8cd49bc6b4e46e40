package com.pelnetro.smartaccesssdk.managers;

import androidx.annotation.NonNull;

import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;
import com.pelnetro.smartaccesssdk.interfaces.TokenRefreshHandler;

/**
 * Holds login state and tokens for API calls.
 */
public interface CredentialManager {

    /**
     * Login with auth code.
     *
     * @param authCode login authorization code
     * @param callback result callback.
     */
    void logIn(@NonNull String authCode, @NonNull CompletionCallback<Void> callback);

    /**
     * Removes any present credentials
     *
     */
    void logOut();

    /**
     * @return true  if there is a present credential, false otherwise
     */
    boolean isLoggedIn();

    /**
     * Register a callback to refresh expired tokens during API calls.
     *
     * @param tokenRefreshHandler token refresh handler
     */
    void setTokenRefreshHandler(@NonNull TokenRefreshHandler tokenRefreshHandler);

    /**
     * Updates the access token value for this credential.
     *
     * @param accessToken newly updated access token
     */
    void updateAccessToken(@NonNull String accessToken);

    /**
     * @return sub value
     */
    String getSub();

    /**
     * @return mobile id
     */
    int getMobileId();
}
