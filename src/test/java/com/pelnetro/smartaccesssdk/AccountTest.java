/*
 * Checks login, token handling and environment selection against the CloudApiServer, using sdk,
 * cloud, app and logIn from SdkTestBase. The refresh tests share pollAfterTokenRejected. It logs
 * in, makes the cloud reject that token, installs a handler that counts its calls and answers with
 * a chosen token or a failure, then polls and returns the outcome text.
 */
package com.pelnetro.smartaccesssdk;

import static com.pelnetro.smartaccesssdk.AccessControlExample.complete;
import static com.pelnetro.smartaccesssdk.AccessControlExample.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnetro.smartaccesssdk.errors.UnauthorisedException;
import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;
import com.pelnetro.smartaccesssdk.interfaces.TokenRefreshHandler;
import com.pelnetro.smartaccesssdk.managers.CredentialManager;
import com.pelnetro.smartaccesssdk.managers.EnvironmentManager;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class AccountTest extends SdkTestBase {

    @Test
    public void logInRegistersTheMobileAndItsKeyThenPolls() {
        logIn("user-1");

        CredentialManager credentials = sdk.getCredentialManager();
        assertTrue(credentials.isLoggedIn());
        assertEquals("user-1", credentials.getSub());
        assertEquals(100, credentials.getMobileId());
        String keyPairId = KeyStoreHelper.getOrCreateKeyPairId(app);
        // The public key of the device key pair was uploaded as PEM under its key pair id.
        assertTrue(cloud.publicKeyPems.get(keyPairId).startsWith("-----BEGIN PUBLIC KEY-----\n"));
        assertEquals(2, sdk.getPermissionManager().getAccessPoints().size());
    }

    @Test
    public void malformedOrExpiredTokenIsRefusedBeforeAnyRequest() {
        CredentialManager credentials = sdk.getCredentialManager();
        assertEquals("failed: IllegalArgumentException: Invalid Access Token",
                complete(callback -> credentials.logIn("header.payload", callback)));
        // A token with 60 seconds left already counts as expired.
        assertEquals("failed: IllegalArgumentException: Access Token already expired",
                complete(callback -> credentials.logIn(token("user-1", 60), callback)));
        assertFalse(credentials.isLoggedIn());
        // Both refusals happen locally: the cloud received no request.
        assertTrue(cloud.requests.isEmpty());
    }

    @Test
    public void failedFirstPollLeavesTheUserLoggedOut() {
        cloud.refusedPaths.add("/v2/mobileManagement/mobile/100/getSdkData/0");
        String outcome = complete(callback -> sdk.getCredentialManager().logIn(token("user-1", 3600), callback));
        // Login succeeds only if the first poll does; the poll's failure is passed on and the user
        // is not kept logged in.
        assertEquals("failed: ApiServerException: Internal server error", outcome);
        assertFalse(sdk.getCredentialManager().isLoggedIn());
    }

    @Test
    public void updatedTokenMustKeepTheSubjectAndIsUsedFromThenOn() {
        String first = logIn("user-1");
        CredentialManager credentials = sdk.getCredentialManager();
        // A different subject is refused at once, by exception.
        assertThrows(IllegalArgumentException.class, () -> credentials.updateAccessToken(token("user-2", 3600)));

        credentials.updateAccessToken(token("user-1", 7200));
        // With the old token now rejected, a completed poll shows that the updated token is the
        // one sent.
        cloud.rejectedTokens.add(first);
        assertEquals("completed", complete(sdk.getCloudSyncManager()::pollData));

        // Logging out also clears the stored access points; later calls that need a user throw.
        credentials.logOut();
        assertFalse(credentials.isLoggedIn());
        assertTrue(sdk.getPermissionManager().getAccessPoints().isEmpty());
        assertThrows(UnauthorisedException.class, credentials::getSub);
        assertThrows(IllegalStateException.class, () -> credentials.updateAccessToken(token("user-1", 3600)));
    }

    @Test
    public void unauthorisedRequestIsSentAgainWithTheRefreshedToken() {
        AtomicInteger asked = new AtomicInteger();
        assertEquals("completed", pollAfterTokenRejected(asked, token("user-1", 7200)));
        // The handler is asked once and the repeated request succeeds.
        assertEquals(1, asked.get());
    }

    @Test
    public void failedRefreshEndsTheRequestWithTheUnauthorisedResponse() {
        AtomicInteger asked = new AtomicInteger();
        // When the handler fails, the first 401 is what the poll reports.
        assertEquals("failed: ApiServerException: Unauthorized", pollAfterTokenRejected(asked, null));
        assertEquals(1, asked.get());
    }

    @Test
    public void requestStillUnauthorisedAfterARefreshEndsWithThatResponse() {
        AtomicInteger asked = new AtomicInteger();
        String refreshed = token("user-1", 7200);
        cloud.rejectedTokens.add(refreshed);
        // A refreshed token that is also rejected does not cause a second refresh; that second 401
        // ends the poll.
        assertEquals("failed: ApiServerException: Unauthorized", pollAfterTokenRejected(asked, refreshed));
        assertEquals(1, asked.get());
    }

    @Test
    public void refreshedTokenOfAnotherSubjectIsRefused() {
        assertEquals("failed: ApiServerException: Unauthorized", pollAfterTokenRejected(new AtomicInteger(), token("user-2", 3600)));
        // The user-2 token is not adopted: the poll fails and the subject stays user-1.
        assertEquals("user-1", sdk.getCredentialManager().getSub());
    }

    /** Logs in, has the cloud reject that token, and polls with a refresh handler that gives newToken. */
    private String pollAfterTokenRejected(AtomicInteger asked, String newToken) {
        cloud.rejectedTokens.add(logIn("user-1"));
        sdk.getCredentialManager().setTokenRefreshHandler(refreshHandler(asked, newToken));
        return complete(sdk.getCloudSyncManager()::pollData);
    }

    private static TokenRefreshHandler refreshHandler(AtomicInteger asked, String newToken) {
        return new TokenRefreshHandler() {
            @Override
            public void refreshAuthentication(CompletionCallback<String> callback) {
                asked.incrementAndGet();
                if (newToken == null) {
                    callback.failed(new IllegalStateException("no token"));
                } else {
                    callback.completed(newToken);
                }
            }

            @Override
            public void onRefreshFailed() {
            }
        };
    }

    @Test
    public void environmentPersistsAndMovesTheBaseUrl() {
        EnvironmentManager environment = sdk.getEnvironmentManager();
        environment.setEnvironment(EnvironmentManager.SANDBOX);
        assertEquals("https://sandbox.acaas.api.vendor.example", ApiConfig.baseUrl);

        assertThrows(IllegalArgumentException.class, () -> environment.setEnvironment("moon"));
        assertEquals("sandbox", environment.getEnvironment());
        assertEquals("https://sandbox.acaas.api.vendor.example", ApiConfig.baseUrl);
        // A fresh EnvironmentConfig reads the stored choice, so the environment outlives the
        // instance that set it.
        assertEquals("sandbox", new EnvironmentConfig(app).getEnvironment());
    }
}
