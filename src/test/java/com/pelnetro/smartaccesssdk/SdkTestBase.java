package com.pelnetro.smartaccesssdk;

import android.app.Application;

import com.pelnetro.smartaccesssdk.storage.SpintlyAccessControlDatabase;
import com.pelnetro.stubs.AndroidKeyStoreProvider;
import com.pelnetro.stubs.CloudApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Starts each test on a new process's SDK: a fresh keystore stand-in, cloud stand-in and provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected CloudApiServer cloud;
    protected SpintlyACServiceProvider sdk;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        clearStatic(SpintlyACServiceProvider.class, "defaultInstance");
        clearStatic(SpintlyAccessControlDatabase.class, "instance");
        BleScanService.isScanning = false;
        cloud = new CloudApiServer();
        cloud.setAccessorConfig(AccessControlExample.accessorConfig());
        sdk = SpintlyACServiceProvider.getDefaultInstance(app);
        ApiConfig.baseUrl = cloud.url();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected String logIn(String sub) {
        String token = AccessControlExample.token(sub, 3600);
        String outcome = AccessControlExample.complete(callback -> sdk.getCredentialManager().logIn(token, callback));
        if (!outcome.equals("completed")) {
            throw new AssertionError("log in " + outcome);
        }
        return token;
    }
}
