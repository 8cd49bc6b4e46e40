/*
 * App hook for token renewal: refreshAuthentication reports the new token string through the
 * callback, and onRefreshFailed signals a failed refresh.
 */
package com.pelnetro.smartaccesssdk.interfaces;

import androidx.annotation.NonNull;

public interface TokenRefreshHandler {
    void refreshAuthentication(@NonNull CompletionCallback<String> completionCallback);

    void onRefreshFailed();
}
