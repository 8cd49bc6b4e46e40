/*
 * Tests the two React Native native modules as their packages create them, calling methods through
 * js, which returns the resolved, rejected or callback outcome as text. createModules first calls
 * the access-control module's static initialise with the application, then builds a React context
 * whose emitted events land in events, then creates the module from its package. The OAuth module
 * is created inside its own test from the same context. The tests cover login and token checks,
 * polling and permission events, environment switching, BLE failures, token caching in shared
 * preferences, and multiply.
 */
package com.pelnetro.smartaccesssdk;

import static com.pelnetro.smartaccesssdk.AccessControlExample.js;
import static com.pelnetro.smartaccesssdk.AccessControlExample.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnelia.SpintlyOauthPackage;
import com.elbevex.SpintlyAccessControlModule;
import com.elbevex.SpintlyAccessControlPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The two React Native modules as React Native loads them: created through their packages.
 */
public class ReactNativeModulesTest extends SdkTestBase {
    /**
     * Events can be recorded off the test thread while the test reads them, hence the synchronized
     * list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private ReactApplicationContext reactContext;
    private NativeModule accessControl;

    @Before
    public void createModules() {
        SpintlyAccessControlModule.initialise(app);
        reactContext = AccessControlExample.reactContext(app, (event, data) -> events.add(event + " " + data));
        // The first module the package returns is the access-control module used by every test
        // here.
        accessControl = new SpintlyAccessControlPackage().createNativeModules(reactContext).get(0);
    }

    @Test
    public void logInThenAccessPointsAsMapsAndPoll() throws Exception {
        // "bad" is refused as an invalid token before any session exists. A well-formed token for
        // user-1 then resolves with null.
        assertEquals("credentialManager_logIn rejected: Invalid Access Token", js(accessControl, "credentialManager_logIn", "bad"));
        assertEquals("credentialManager_logIn resolved: [null]", js(accessControl, "credentialManager_logIn", token("user-1", 3600)));
        assertEquals("credentialManager_isLoggedIn resolved: [true]", js(accessControl, "credentialManager_isLoggedIn"));

        // One access point with an empty device list, which must come back as a map with
        // deviceTags [].
        cloud.setAccessorConfig(new JSONObject("{\"accessPoints\":[{\"id\":\"ap-3\",\"name\":\"Gate\",\"remoteAccess\":true,\"devices\":[]}]}"));
        // Clearing first proves that the permissions-updated event comes from this poll and not
        // from login.
        events.clear();
        assertEquals("cloudSyncManager_pollData resolved: [null]", js(accessControl, "cloudSyncManager_pollData"));
        assertTrue(events.contains("com.elbevex.EVENT_PERMISSIONS_UPDATED null"));
        assertEquals("permissionManager_getAccessPoints resolved: [[{deviceTags=[], name=Gate, id=ap-3, hasRemoteAccessPermission=true}]]",
                js(accessControl, "permissionManager_getAccessPoints"));

        // A new token is refused when its sub differs from the logged-in user.
        assertEquals("credentialManager_updateAccessToken rejected: Sub does not match the existing session",
                js(accessControl, "credentialManager_updateAccessToken", token("user-2", 3600)));
        js(accessControl, "credentialManager_logOut");
        assertEquals("cloudSyncManager_pollData rejected: Not logged in yet", js(accessControl, "cloudSyncManager_pollData"));
    }

    @Test
    public void expiredTokenIsAnnouncedToJs() throws Exception {
        String token = token("user-1", 3600);
        js(accessControl, "credentialManager_logIn", token);
        // The cloud now refuses this token, so the poll is rejected with "Unauthorized" and the
        // module emits the token-expired event to JS.
        cloud.rejectedTokens.add(token);

        assertEquals("cloudSyncManager_pollData rejected: Unauthorized", js(accessControl, "cloudSyncManager_pollData"));
        assertTrue(events.contains("com.elbevex.EVENT_ACCESS_TOKEN_EXPIRED null"));
    }

    @Test
    public void environment() throws Exception {
        assertEquals("environmentManager_getEnvironment resolved: [production]", js(accessControl, "environmentManager_getEnvironment"));
        js(accessControl, "environmentManager_setEnvironment", "sandbox");
        // An unknown environment name is rejected, and the environment stays sandbox.
        assertEquals("environmentManager_setEnvironment rejected: Unknown Environment provided",
                js(accessControl, "environmentManager_setEnvironment", "moon"));
        assertEquals("environmentManager_getEnvironment resolved: [sandbox]", js(accessControl, "environmentManager_getEnvironment"));
    }

    @Test
    public void bleCallsReportTheExceptionNameAndMessage() throws Exception {
        // Bluetooth is off in this environment, so the scan rejects its promise.
        assertEquals("accessManager_startBleScan rejected: Bluetooth turned off", js(accessControl, "accessManager_startBleScan"));
        js(accessControl, "credentialManager_logIn", token("user-1", 3600));
        // Unlock calls report through an onFailure callback with the exception's simple name and
        // message. For the unknown ap-9 the missing access point is reported rather than Bluetooth
        // being off.
        assertEquals("accessManager_bleUnlockAccessPoint onFailure: [AccessPointMissingException, Requested Access point not found. You may not have permission]",
                js(accessControl, "accessManager_bleUnlockAccessPoint", "ap-9"));
        assertEquals("accessManager_bleUnlockAccessPointDevice onFailure: [BluetoothOffException, Bluetooth turned off]",
                js(accessControl, "accessManager_bleUnlockAccessPointDevice", "ap-1", "entry"));
        assertEquals("accessManager_bleUnlockClosestAccessPoint onFailure: [BluetoothOffException, Bluetooth turned off]",
                js(accessControl, "accessManager_bleUnlockClosestAccessPoint"));
    }

    @Test
    public void oauthTokenCacheAndMultiply() throws Exception {
        NativeModule oauth = new SpintlyOauthPackage().createNativeModules(reactContext).get(0);
        JavaOnlyMap tokens = new JavaOnlyMap();
        tokens.putString("accessToken", "a1");
        tokens.putBoolean("remember", true);
        js(oauth, "cacheTokens", tokens);
        String cached = js(oauth, "getTokens");
        assertTrue(cached, cached.contains("accessToken=a1") && cached.contains("remember=true"));
        // The boolean "remember" is stored as a String in the module's shared preferences file.
        assertEquals(String.class, app.getSharedPreferences("SpintlyOauth", 0).getAll().get("remember").getClass());

        js(oauth, "clearCachedTokens");
        assertEquals("getTokens resolved: [{}]", js(oauth, "getTokens"));
        // multiply on the access-control module resolves 6 × 7 = 42.
        assertEquals("multiply resolved: [42]", js(accessControl, "multiply", 6, 7));
    }
}
