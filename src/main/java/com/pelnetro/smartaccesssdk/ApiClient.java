/*
 * Sends JSON requests through Volley and log-file uploads through OkHttp, adding a token obtained
 * from TokenStorage. GET and POST go through sendAuthorizedRequest, which fetches a token and then
 * sends with the default retry settings. sendJsonRequest builds the Volley request, and
 * handleVolleyError either records the server's error or retries a request that got no response
 * after a delay. A 401 triggers one token refresh and a single resend whose result is final, and
 * uploads follow the same token and 401 pattern. Each finished request reports back once through
 * the ResponseCallback with an ApiResponse.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelnetro.smartaccesssdk.errors.ApiNetworkException;
import com.pelnetro.smartaccesssdk.errors.ApiServerException;
import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {
    /**
     * One Volley queue shared by all JSON requests.
     */
    private final RequestQueue requestQueue;
    private final TokenStorage authProvider;
    /**
     * Resolved once at construction and sent as a header on every JSON request; uploads do not
     * send it.
     */
    private final String keyPairId;

    ApiClient(Context applicationContext, TokenStorage authProvider) {
        this.requestQueue = Volley.newRequestQueue(applicationContext);
        this.authProvider = authProvider;
        this.keyPairId = KeyStoreHelper.getOrCreateKeyPairId(applicationContext);
    }

    /**
     * Each retry lowers the remaining count by one. Starting from 2, the attempts run with 2, 1
     * and 0 retries left, so there are at most three sends.
     */
    private void retryJsonRequest(
            final int method,
            final String url,
            final JSONObject requestBody,
            final String token,
            final ResponseCallback callback,
            int retries,
            int retryDelay
    ) {
        sendJsonRequest(method, url, requestBody, token, callback, retries - 1, retryDelay);
    }

    /**
     * Has three outcomes. A response with a body is a server answer and is reported without a
     * retry. No body with retries left schedules another attempt and returns without calling back.
     * No body and no retries left reports a network error.
     */
    private void handleVolleyError(
            ApiResponse response,
            int retries,
            int method,
            String url,
            JSONObject requestBody,
            String token,
            ResponseCallback callback,
            int retryDelay,
            VolleyError error
    ) {
        response.setSuccess(false);

        // A server reply is never retried here, whatever its status, so a 401 reaches the token
        // refresh in sendAuthorizedRequest.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            String data = null;
            try {
                data = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                final JSONObject json = new JSONObject(data);
                // The status and body are stored only after the body parses as JSON; a non-JSON
                // error body leaves the status code at its default.
                response.setStatusCode(error.networkResponse.statusCode);
                response.setBody(json);
                Object errorMessage = json.opt("message");
                ApiServerException serverException;
                // "message" may be an object holding "errorMessage" or a plain value. A missing
                // key gives the text "null" through String.valueOf.
                if (errorMessage instanceof JSONObject)
                    serverException = new ApiServerException(((JSONObject) errorMessage).optString("errorMessage"), error);
                else
                    serverException = new ApiServerException(String.valueOf(errorMessage), error);

                response.setError(serverException);
            } catch (JSONException ex) {
                // The raw body text becomes the error message when it is not JSON.
                response.setError(new ApiServerException(data, error));
            }
        } else if (retries > 0) {

            // The retry runs on the main looper after retryDelay milliseconds, and it builds a
            // fresh ApiResponse through sendJsonRequest.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> retryJsonRequest(
                            method,
                            url,
                            requestBody,
                            token,
                            callback,
                            retries,
                            retryDelay
                    ),
                    retryDelay);

            // Returns so that the caller is not called back for an attempt that is being retried.
            return;
        } else {
            response.setError(new ApiNetworkException("Could not contact the cloud server. Please check your internet connection.", error));
        }

        // Reached only once the outcome is final.
        callback.onResult(response);
    }

    /**
     * Marks success and stores the parsed body; the status code was already set in
     * parseNetworkResponse.
     */
    private static void handleJsonSuccess(String url, ApiResponse response, ResponseCallback callback, JSONObject data) {
        response.setSuccess(true);
        response.setBody(data);
        callback.onResult(response);
    }

    private void uploadFile(
            final String url,
            final File file,
            final String token,
            final ResponseCallback callback,
            int retries,
            int retryDelay
    ) {

        // A new client is built for each upload, including each retry.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("text/plain");
        // Sends the file as the form part "logFile" under its own name, with a text/plain type.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("logFile", file.getName(),
                        RequestBody.create(mediaType, file))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Content-Type", "multipart/form-data")
                .addHeader("Authorization", token)
                .build();

        final Call httpCall = client.newCall(request);
        httpCall.enqueue(new okhttp3.Callback() {
            // Lowers the remaining count like retryJsonRequest, giving at most three sends from
            // the default of 2.
            private void retryUpload(String retryUrl, File retryFile, String retryToken, ResponseCallback retryCallback, int retries, int retryDelay) {
                uploadFile(retryUrl, retryFile, retryToken, retryCallback, retries - 1, retryDelay);
            }

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Only transport failures (IOException) are retried; an HTTP error status arrives
                // in onResponse and is final.
                if (retries > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> retryUpload(url, file, token, callback, retries, retryDelay),
                            retryDelay);

                    return;
                }
                ApiResponse response = new ApiResponse();
                response.setSuccess(false);
                response.setError(new ApiNetworkException("Could not contact the cloud server. Please check your internet connection.", e));
                callback.onResult(response);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response res) {
                ApiResponse response = new ApiResponse();
                // Only the status and success flag are kept; the body is not read.
                response.setSuccess(res.isSuccessful());
                response.setStatusCode(res.code());
                if (!res.isSuccessful()) {
                    response.setError(new ApiServerException(res.message()));
                }
                // Closed before the callback so the connection is released whatever the callback
                // does.
                res.close();

                callback.onResult(response);
            }
        });
    }

    private void sendJsonRequest(
            final int method,
            final String url,
            final JSONObject requestBody,
            final String token,
            final ResponseCallback callback,
            int retries,
            int retryDelay
    ) {
        // Created once per attempt and shared by the listeners and parseNetworkResponse, so a
        // status recorded during parsing is present when handleJsonSuccess reports.
        final ApiResponse response = new ApiResponse();
        final JsonObjectRequest request = new JsonObjectRequest(method, url, requestBody,
                data -> {
                    handleJsonSuccess(url, response, callback, data);
                },
                error -> {
                    handleVolleyError(
                            response,
                            retries,
                            method,
                            url,
                            requestBody,
                            token,
                            callback,
                            retryDelay,
                            error
                    );
                }) {
            @Override
            public Map<String, String> getHeaders() {
                final HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // The token is sent as given, with no prefix added.
                headers.put("Authorization", token);
                headers.put("sp-api-key", "SAAMS_V2_KEY");
                headers.put("key-pair-id", keyPairId);
                return headers;
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
                // Volley calls this only for responses it parses as success, so error statuses
                // come from the VolleyError in handleVolleyError instead.
                if (networkResponse != null)
                    response.setStatusCode(networkResponse.statusCode);

                return super.parseNetworkResponse(networkResponse);
            }
        };

        // A 7500 ms timeout with zero Volley retries and a 1.0 backoff multiplier, so all retrying
        // comes from handleVolleyError.
        DefaultRetryPolicy defaultPolicy = new DefaultRetryPolicy(7500, 0, 1.0F);
        request.setRetryPolicy(defaultPolicy);


        requestQueue.add(request);
    }

    /**
     * Fetches a token and sends with it, checking the result for 401 before the caller sees it. If
     * the token cannot be obtained, the caller gets a failed response carrying that error and
     * status 0.
     */
    public void sendAuthorizedRequest(final int method, final String url, final JSONObject data, final ResponseCallback callback) {
        authProvider.requestToken(new CompletionCallback<String>() {
            private void retryAfterUnauthorized(final int method, final String url, final JSONObject data, final ResponseCallback callback, ApiResponse response) {
                // A 401 refreshes the token and sends the request once more with the new token,
                // whose response is final. Any other status, or a failed refresh, returns the
                // original response.
                if (response.getStatusCode() == 401) {
                    // The resend after a refresh goes straight to the caller's callback, so a
                    // second 401 is returned as-is rather than refreshed again.
                    authProvider.refreshToken(
                            new CompletionCallback<String>() {
                                @Override
                                public void completed(@Nullable String token) {
                                    sendWithDefaultRetry(method, url, data, token, callback);
                                }

                                @Override
                                public void failed(@NonNull Throwable throwable) {
                                    // A failed refresh reports the original 401 response, not the
                                    // refresh error.
                                    callback.onResult(response);
                                }
                            }
                    );
                } else {
                    callback.onResult(response);
                }
            }

            @Override
            public void completed(String token) {
                // Example: the first send returns 401, the token is refreshed, the request is
                // resent with the new token, and that result goes to the caller.
                sendWithDefaultRetry(method, url, data, token, response -> retryAfterUnauthorized(method, url, data, callback, response));
            }

            @Override
            public void failed(Throwable throwable) {
                final ApiResponse response = new ApiResponse();
                response.setSuccess(false);
                response.setError(throwable);
                callback.onResult(response);
            }
        });
    }

    public void sendWithDefaultRetry(final int method, final String url, final JSONObject data, final String token, final ResponseCallback callback) {
        // 2 retries, 1000 ms apart, meaning up to three sends for requests that get no response.
        sendJsonRequest(method, url, data, token, callback, 2, 1000);
    }

    public void sendGetRequest(String url, ResponseCallback callback) {
        // A GET has no body.
        sendAuthorizedRequest(com.android.volley.Request.Method.GET, url, null, callback);
    }

    /**
     * Uses the same token, 401-refresh and single-resend scheme as sendAuthorizedRequest, with
     * OkHttp uploads in place of Volley.
     */
    public void uploadLogFile(final String url, final File file, final ResponseCallback callback) {
        authProvider.requestToken(new CompletionCallback<String>() {
            private void retryUploadAfterUnauthorized(final String url, final File file, final ResponseCallback callback, ApiResponse response) {
                if (response.getStatusCode() == 401) {
                    authProvider.refreshToken(
                            new CompletionCallback<String>() {
                                @Override
                                public void completed(@Nullable String token) {
                                    // The resend after a refresh reports directly to the caller.
                                    uploadFile(url, file, token, callback, 2, 1000);
                                }

                                @Override
                                public void failed(@NonNull Throwable throwable) {
                                    callback.onResult(response);
                                }
                            }
                    );
                } else {
                    callback.onResult(response);
                }
            }

            @Override
            public void completed(@Nullable String token) {
                uploadFile(url, file, token, response -> retryUploadAfterUnauthorized(url, file, callback, response), 2, 1000);
            }

            @Override
            public void failed(@NonNull Throwable throwable) {
                final ApiResponse response = new ApiResponse();
                response.setSuccess(false);
                response.setError(throwable);
                callback.onResult(response);
            }
        });
    }

    public void sendPostRequest(String url, JSONObject data, ResponseCallback callback) {
        // A POST with the given JSON body.
        sendAuthorizedRequest(com.android.volley.Request.Method.POST, url, data, callback);
    }
}
