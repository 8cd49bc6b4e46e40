/*
 * Generic asynchronous result callback; when V is Void the completed value can only be null, and
 * failures are annotated to carry a non-null Throwable.
 */
package com.pelnetro.smartaccesssdk.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CompletionCallback<V> {
    void completed(@Nullable V value);

    void failed(@NonNull Throwable throwable);
}
