/*
 * Mutable result holder that ApiClient fills and hands to a ResponseCallback. Until set, it reads
 * as status 0, null body, null error and not successful.
 */
package com.pelnetro.smartaccesssdk;

import org.json.JSONObject;

/**
 * Response payload passed into
 *
 * {@link ResponseCallback#onResult(ApiResponse)}
 */
public class ApiResponse {
    /**
     * Stays 0 when no HTTP status was recorded, such as after a token failure, a network failure
     * or a non-JSON error body.
     */
    private int statusCode = 0;
    private JSONObject body = null;
    private Throwable error = null;
    private boolean success;

    ApiResponse() {}

    public void setStatusCode(int value) {
        this.statusCode = value;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setBody(JSONObject data) {
        this.body = data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public JSONObject getBody() {
        return this.body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public Throwable getError() {
        return this.error;
    }
}
