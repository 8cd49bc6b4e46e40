/*
 * Builds the SDK's object graph once per process. The constructor creates shared storage, token
 * storage, an API client and loggers and passes them to the managers. getDefaultInstance builds it
 * on first use from the application context and registers the periodic polling job. Managers that
 * need one another reach credentials, cloud sync and foreground state through the shared Managers
 * holder.
 */
package com.pelnetro.smartaccesssdk;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelnetro.smartaccesssdk.broadcast.PollingJobService;
import com.pelnetro.smartaccesssdk.logging.Logger;
import com.pelnetro.smartaccesssdk.managers.AccessManager;
import com.pelnetro.smartaccesssdk.managers.CloudSyncManager;
import com.pelnetro.smartaccesssdk.managers.CredentialManager;
import com.pelnetro.smartaccesssdk.managers.EnvironmentManager;
import com.pelnetro.smartaccesssdk.managers.PermissionManager;

/**
 * Entry point of the SDK: one instance per process, holding the five managers.
 */
public final class SpintlyACServiceProvider {
    private static SpintlyACServiceProvider defaultInstance;

    /**
     * The managers that the others reach through the provider.
     */
    static final class Managers {
        CredentialManagerImpl credentialManager;
        CloudSyncManager cloudSyncManager;
        ForegroundStateManager foregroundStateManager;
    }

    private final Managers managers = new Managers();
    private final EnvironmentManager environmentManager;
    private final PermissionManager permissionManager;
    private final AccessManager accessManager;

    private SpintlyACServiceProvider(Context context) {
        environmentManager = new EnvironmentConfig(context);
        TokenStorage tokenStorage = new TokenStorage(context);
        SdkDataStore dataStore = new SdkDataStore(context);
        ApiClient apiClient = new ApiClient(context, tokenStorage);
        Logger logger = new Logger();
        DebugLogger debugLogger = new DebugLogger(context, logger, dataStore);
        // The cast holds because getDefaultInstance passes the application context.
        managers.foregroundStateManager = new ForegroundStateManager((Application) context);
        // The holder reaches CredentialManagerImpl while cloudSyncManager is still null, so
        // holders of Managers must read its fields when needed, not in their constructors.
        managers.credentialManager = new CredentialManagerImpl(context, dataStore, tokenStorage, apiClient, managers);
        AccessEventReporter eventReporter = new AccessEventReporter(context, managers.credentialManager, dataStore, apiClient);
        managers.cloudSyncManager = new CloudSyncManagerImpl(apiClient, dataStore, managers, debugLogger);
        permissionManager = new AccessPointRepository(dataStore);
        accessManager = new AccessManagerImpl(context, dataStore, eventReporter, apiClient, logger, managers);
    }

    @NonNull
    public static synchronized SpintlyACServiceProvider getDefaultInstance(@NonNull Context context) {
        // synchronized keeps two first callers from building two providers and registering the
        // polling job twice; later calls return the existing instance.
        if (defaultInstance == null) {
            Context applicationContext = context.getApplicationContext();
            defaultInstance = new SpintlyACServiceProvider(applicationContext);
            PollingJobService.register(applicationContext, PollingJobService.DEFAULT_JOB_ID, PollingJobService.DEFAULT_INTERVAL);
        }
        return defaultInstance;
    }

    @NonNull
    public AccessManager getAccessManager() {
        return accessManager;
    }

    @NonNull
    public CredentialManager getCredentialManager() {
        return managers.credentialManager;
    }

    @NonNull
    public CloudSyncManager getCloudSyncManager() {
        return managers.cloudSyncManager;
    }

    @NonNull
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @NonNull
    public EnvironmentManager getEnvironmentManager() {
        return environmentManager;
    }
}
