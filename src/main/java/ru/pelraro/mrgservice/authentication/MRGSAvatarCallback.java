/*
 * Receives the outcome of an avatar load: the bitmap on success, otherwise the error.
 */
package ru.pelraro.mrgservice.authentication;

import android.graphics.Bitmap;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Результат загрузки аватарки пользователя.
 */
public interface MRGSAvatarCallback {
    void onSuccess(Bitmap avatar);

    void onError(MRGSError error);
}
