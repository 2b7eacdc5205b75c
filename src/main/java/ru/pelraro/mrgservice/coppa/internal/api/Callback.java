/*
 * Delivers one asynchronous outcome: either a non-null result or the exception that stopped it.
 */
package ru.pelraro.mrgservice.coppa.internal.api;

import androidx.annotation.NonNull;

public interface Callback<T> {
    void onSuccess(@NonNull T result);

    void onFailure(@NonNull Exception e);
}
