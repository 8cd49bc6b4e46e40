/*
 * Keeps the chosen backend environment in shared preferences and points the shared
 * ApiConfig.baseUrl at the matching host. The stored value, which defaults to production, is
 * applied at construction, and setEnvironment applies, saves and caches a new one.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.pelnetro.smartaccesssdk.managers.EnvironmentManager;

class EnvironmentConfig implements EnvironmentManager {

    private SharedPreferences prefs;
    private String environment;

    EnvironmentConfig(Context context) {
        prefs = context.getSharedPreferences("com.pelnetro.smartaccesssdk.environmentConfig", Context.MODE_PRIVATE);
        environment = readEnvironment();
        applyEnvironment(environment);
    }

    private String readEnvironment() {
        return prefs.getString("environment", "production");
    }

    private void saveEnvironment(String environment) {
        prefs.edit()
                .putString("environment", environment)
                .apply();
    }

    private void applyEnvironment(String environment) {
        // Any name other than the four cases throws, so a bad stored value makes the constructor
        // throw.
        switch (environment) {
            case "production":
                ApiConfig.baseUrl = "https://acaas.api.vendor.example";
                break;
            case "dev":
                ApiConfig.baseUrl = "https://dev.acaas.api.vendor.example";
                break;
            case "test":
                ApiConfig.baseUrl = "https://test.acaas.api.vendor.example";
                break;
            case "sandbox":
                ApiConfig.baseUrl = "https://sandbox.acaas.api.vendor.example";
                break;
            default:
                throw new IllegalArgumentException("Unknown Environment provided");
        }
    }

    @NonNull
    @Override
    public String getEnvironment() {
        return environment;
    }

    @Override
    public void setEnvironment(@NonNull String environment) {
        // Applied before saving, so an unknown name throws before anything is persisted or cached.
        applyEnvironment(environment);
        saveEnvironment(environment);
        this.environment = environment;
    }
}
