/*
 * Drives the SDK end to end under Robolectric as two hosts would. First it acts as a React Native
 * bridge, calling native module methods by reflection with promises or callbacks that print. Then
 * it acts as a plain Android app that uses SpintlyACServiceProvider directly. A CloudApiServer
 * answers the SDK's HTTP calls once ApiConfig.baseUrl points at it. The helpers js, complete and
 * await turn each asynchronous call into one printed line by running the main looper until a
 * result arrives; AccountTest and BleTest reuse token, complete and await.
 */
package com.pelnetro.smartaccesssdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alnelia.SpintlyOauthPackage;
import com.elbevex.SpintlyAccessControlModule;
import com.elbevex.SpintlyAccessControlPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;
import com.pelnetro.smartaccesssdk.interfaces.DeviceCallback;
import com.pelnetro.smartaccesssdk.interfaces.RemoteUnlockCallback;
import com.pelnetro.stubs.AndroidKeyStoreProvider;
import com.pelnetro.stubs.CloudApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the hosts of the SDK on the stand-ins: React Native (a context that prints the events the
 * modules emit, promises and callbacks that print), then an Android app for the managers that
 * React Native does not reach. Run: mvn -B -Dtest=AccessControlExample
 */
@RunWith(RobolectricTestRunner.class)
public class AccessControlExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Done before the SDK is created, so any key the SDK makes goes through this provider.
        AndroidKeyStoreProvider.install();
        CloudApiServer cloud = new CloudApiServer();
        // The cloud serves this config from the first poll on, so it has to be set before anyone
        // logs in.
        cloud.setAccessorConfig(accessorConfig());

        // React Native: start, then the modules through their packages
        SpintlyAccessControlModule.initialise(app);
        // Every event the modules emit through the device event emitter reaches this lambda and is
        // printed.
        ReactApplicationContext reactContext = reactContext(app, (event, data) -> System.out.println("JS event " + event + " " + data));
        // Each package is asked for its modules and the first one is taken; both packages share
        // this context, so their events go to the same printer.
        NativeModule accessControl = new SpintlyAccessControlPackage().createNativeModules(reactContext).get(0);
        NativeModule oauth = new SpintlyOauthPackage().createNativeModules(reactContext).get(0);

        js(accessControl, "multiply", 6, 7);
        js(accessControl, "environmentManager_getEnvironment");
        js(accessControl, "environmentManager_setEnvironment", "sandbox");
        // setEnvironment refuses "moon" (AccountTest expects IllegalArgumentException for it), so
        // the next get still reports sandbox.
        js(accessControl, "environmentManager_setEnvironment", "moon");
        js(accessControl, "environmentManager_getEnvironment");
        // Set after the environment calls because setEnvironment moves ApiConfig.baseUrl; in the
        // other order, later requests would go to the sandbox host instead of the local cloud.
        ApiConfig.baseUrl = cloud.url();

        js(accessControl, "credentialManager_logIn", "not-a-token");
        String token = token("user-1", 3600);
        js(accessControl, "credentialManager_logIn", token);
        js(accessControl, "credentialManager_isLoggedIn");
        js(accessControl, "cloudSyncManager_pollData");
        js(accessControl, "permissionManager_getAccessPoints");
        // The subject differs from the logged-in user-1, so this update is refused and the session
        // keeps its token.
        js(accessControl, "credentialManager_updateAccessToken", token("user-2", 3600));
        // Same subject with a later expiry is accepted, and token keeps this value so the cloud
        // can be told to reject it further down.
        token = token("user-1", 7200);
        js(accessControl, "credentialManager_updateAccessToken", token);
        js(accessControl, "accessManager_startBleScan");
        // ap-9 is in no access point of accessorConfig, so this unlock has nothing to find.
        js(accessControl, "accessManager_bleUnlockAccessPoint", "ap-9");
        js(accessControl, "accessManager_bleUnlockAccessPointDevice", "ap-1", "entry");
        js(accessControl, "accessManager_bleUnlockClosestAccessPoint");
        js(accessControl, "accessManager_stopBleScan");

        JavaOnlyMap tokens = new JavaOnlyMap();
        tokens.putString("accessToken", "a1");
        tokens.putInt("expiresIn", 3600);
        js(oauth, "cacheTokens", tokens);
        js(oauth, "getTokens");
        js(oauth, "clearCachedTokens");
        js(oauth, "getTokens");

        // Android app: the managers that React Native does not reach
        SpintlyACServiceProvider sdk = SpintlyACServiceProvider.getDefaultInstance(app);
        // Reads the access points stored by the earlier poll: ap-1 is "Main door", and org-2 holds
        // one access point.
        System.out.println("access point ap-1: " + sdk.getPermissionManager().getAccessPoint("ap-1").name);
        System.out.println("access points of org-2: " + sdk.getPermissionManager().getAccessPointsOfOrganisation("org-2").size());
        // The callback may run on another thread, so its message goes into an AtomicReference and
        // await runs the looper until it is set.
        AtomicReference<String> remote = new AtomicReference<>();
        sdk.getAccessManager().remoteUnlockAccessPoint("ap-1", new RemoteUnlockCallback() {
            public void onSuccess(String accessPointId) { remote.set("remote unlock opened " + accessPointId); }
            public void onFailure(Exception e) { remote.set("remote unlock failed: " + e.getMessage()); }
        });
        await(() -> remote.get() != null);
        // ap-1 has remoteAccess true in the config; cloud.remoteOpens shows whether the request
        // reached the cloud.
        System.out.println(remote.get() + "; remote opens at the cloud: " + cloud.remoteOpens);
        System.out.println("scanned devices: " + sdk.getAccessManager().getScannedDevicesLiveData().getValue());
        // Printed straight from the callback without waiting; BleTest reads this outcome right
        // after the call returns.
        sdk.getAccessManager().getClosestDevice(new DeviceCallback() {
            public void onSuccess(String accessPointId, String tag) { System.out.println("closest device " + accessPointId + " " + tag); }
            public void onFailure(Exception e) { System.out.println("closest device: " + e); }
        });
        System.out.println("calibration supported: " + sdk.getAccessManager().isCalibrationSupported()
                + ", calibrated: " + sdk.getAccessManager().isCalibrated());
        // The method reference fits Consumer<CompletionCallback<Void>>, so complete returns once
        // syncAccessLogs reports.
        System.out.println("access log sync: " + complete(sdk.getCloudSyncManager()::syncAccessLogs));

        // The cloud now refuses the token in use, so this poll shows how an unauthorised reply
        // reaches JS.
        cloud.rejectedTokens.add(token);
        js(accessControl, "cloudSyncManager_pollData");
        js(accessControl, "credentialManager_logOut");
        js(accessControl, "credentialManager_isLoggedIn");
        cloud.stop();
    }

    /**
     * Calls a module method by name as the bridge does, with a promise or callbacks that print what
     * comes back; returns the printed line.
     */
    static String js(NativeModule module, String method, Object... args) throws Exception {
        // Takes the first public method with that name without telling overloads apart; get()
        // throws NoSuchElementException when the module has none.
        Method target = Arrays.stream(module.getClass().getMethods()).filter(m -> m.getName().equals(method)).findFirst().get();
        Class<?>[] types = target.getParameterTypes();
        // Pads with nulls up to the parameter count; the slots past args are filled below with the
        // bridge's callback objects.
        Object[] callArgs = Arrays.copyOf(args, types.length);
        // When the caller supplied every parameter there is nothing to wait for, so the result is
        // preset and await returns at once.
        AtomicReference<String> result = new AtomicReference<>(types.length == args.length ? method + " done" : null);
        for (int i = args.length; i < types.length; i++) {
            // A Promise slot keeps the bare method name, the first Callback slot is onSuccess and
            // any later one onFailure. For example, a method m taking (String, Callback, Callback)
            // called with one argument gets "m onSuccess" at index 1 and "m onFailure" at index 2.
            String label = method + (types[i] == Promise.class ? "" : i == args.length ? " onSuccess" : " onFailure");
            callArgs[i] = types[i] == Promise.class
                    ? new PromiseImpl(done(label + " resolved", result), done(label + " rejected", result))
                    : done(label, result);
        }
        target.invoke(module, callArgs);
        await(() -> result.get() != null);
        System.out.println(result.get());
        return result.get();
    }

    private static com.facebook.react.bridge.Callback done(String label, AtomicReference<String> result) {
        // A single map holding nativeStackAndroid is read as a rejection error and only its
        // message is printed; anything else prints every value, e.g. "[42]" for one resolved value
        // 42.
        return values -> result.set(label + ": " + (values.length == 1 && values[0] instanceof ReadableMap && ((ReadableMap) values[0]).hasKey("nativeStackAndroid")
                ? ((ReadableMap) values[0]).getString("message") : Arrays.toString(values)));
    }

    /** A React Native context whose JS side is the given listener of emitted events. */
    static ReactApplicationContext reactContext(Application app, BiConsumer<String, Object> listener) {
        return new ReactApplicationContext(app) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Returns the listener as a device event emitter whatever type is asked for;
                // emit(event, data) goes straight to listener.accept.
                return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) listener::accept;
            }
        };
    }

    /** Runs an SDK call with a completion callback and waits for its outcome. */
    static String complete(Consumer<CompletionCallback<Void>> call) {
        AtomicReference<String> outcome = new AtomicReference<>();
        call.accept(new CompletionCallback<Void>() {
            public void completed(Void value) { outcome.set("completed"); }
            public void failed(Throwable throwable) { outcome.set("failed: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage()); }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    /** Runs the main looper (replies, posted callbacks) until the condition holds, for up to 20 s. */
    static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, while each pass advances the looper's simulated clock
        // by 50 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs main-looper tasks due within the next 50 ms of simulated time; the short real
            // sleep gives background threads time before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An unsigned JWT for the subject, expiring in the given number of seconds. */
    static String token(String sub, long expiresIn) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // exp is in epoch seconds: at a current time of 1,000,000 s and expiresIn 3600, the
        // payload is {"sub":"user-1","exp":1003600}.
        String payload = "{\"sub\":\"" + sub + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + expiresIn) + "}";
        // Header and payload are URL-safe Base64 without padding, as JWT segments are; the third
        // segment is fixed text and no signature is computed.
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** Two access points, the first with an advertising and a connection-only device. */
    static JSONObject accessorConfig() throws Exception {
        // ap-1 (org-1, remote access on) has SN-1, an advertising entry device, and SN-2, a
        // connection-only exit device; ap-2 (org-2, remote access off) has one entry device, SN-3.
        // BleTest relies on these MACs and tags.
        return new JSONObject("{\"accessorId\":7,\"calibrationSettings\":{},\"commonAccessPointSettings\":{},\"accessPoints\":["
                + "{\"id\":\"ap-1\",\"orgId\":[\"org-1\"],\"name\":\"Main door\",\"remoteAccess\":true,\"clickToAccessType\":\"calibrated_over_default\","
                + "\"devices\":[" + device("SN-1", "AA:BB:CC:DD:EE:01", "entry", false) + "," + device("SN-2", "AA:BB:CC:DD:EE:02", "exit", true) + "]},"
                + "{\"id\":\"ap-2\",\"orgId\":[\"org-2\"],\"name\":\"Store room\",\"remoteAccess\":false,\"clickToAccessType\":\"calibrated_over_default\","
                + "\"devices\":[" + device("SN-3", "AA:BB:CC:DD:EE:03", "entry", false) + "]}]}");
    }

    private static String device(String serial, String mac, String tag, boolean connectionOnly) {
        // Every device gets the same key and the same per-channel reference RSSI values, so
        // devices differ only in serial, MAC, tag and connection mode.
        return "{\"serialNo\":\"" + serial + "\",\"macId\":\"" + mac + "\",\"deviceType\":\"" + tag
                + "\",\"devEncryptionKey\":\"00112233445566778899AABBCCDDEEFF\",\"isConnModeOnly\":" + connectionOnly
                + ",\"rxRefRssiCh37\":-40,\"rxRefRssiCh38\":-40,\"rxRefRssiCh39\":-40,\"txRefRssiCh37\":-30,\"txRefRssiCh38\":-30,\"txRefRssiCh39\":-30}";
    }
}
