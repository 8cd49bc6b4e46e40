/*
 * Robolectric test base that rebuilds the SDK before each test and stops the local cloud server
 * after it. startSdk clears the cached SDK provider and database singletons by reflection,
 * installs a new in-memory AndroidKeyStore provider and starts a new CloudApiServer loaded with
 * the example accessor config. It then creates the SDK provider and points ApiConfig.baseUrl at
 * that server. Subclasses use the protected fields and two helpers: one builds JobParameters for a
 * job id, and one logs in with a token.
 */
package com.pelnetro.smartaccesssdk;

import android.app.Application;
import android.app.job.JobParameters;

import com.pelnetro.smartaccesssdk.storage.SpintlyAccessControlDatabase;
import com.pelnetro.stubs.AndroidKeyStoreProvider;
import com.pelnetro.stubs.CloudApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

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
        // With these static fields set to null, getDefaultInstance below builds a new provider and
        // database instead of returning the previous test's objects.
        clearStatic(SpintlyACServiceProvider.class, "defaultInstance");
        clearStatic(SpintlyAccessControlDatabase.class, "instance");
        BleScanService.isScanning = false;
        cloud = new CloudApiServer();
        cloud.setAccessorConfig(AccessControlExample.accessorConfig());
        sdk = SpintlyACServiceProvider.getDefaultInstance(app);
        // The server binds port 0, so it gets a free port and the URL can differ from test to
        // test.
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

    /** JobScheduler's parameters for a job id, as the system hands them to a JobService. */
    protected static JobParameters jobParameters(int jobId) throws Exception {
        // Uses the first declared constructor with more than one parameter. The first int
        // parameter gets the job id, any later int gets 0, booleans get false, and every other
        // parameter stays null. For types (int, Object, int, boolean) the arguments are (jobId,
        // null, 0, false).
        Constructor<?> constructor = Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .filter(c -> c.getParameterCount() > 1).findFirst().get();
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            }
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    protected String logIn(String sub) {
        String token = AccessControlExample.token(sub, 3600);
        String outcome = AccessControlExample.complete(callback -> sdk.getCredentialManager().logIn(token, callback));
        // Any outcome other than exactly "completed" fails the test with that outcome in the
        // message. Otherwise the token is returned, so a test can reuse it, for example by adding
        // it to cloud.rejectedTokens.
        if (!outcome.equals("completed")) {
            throw new AssertionError("log in " + outcome);
        }
        return token;
    }
}
