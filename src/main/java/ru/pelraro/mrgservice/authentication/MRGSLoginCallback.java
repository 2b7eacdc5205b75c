package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Результат авторизации: данные пользователя или ошибка.
 */
public interface MRGSLoginCallback {
    /**
     * Called when sign-in succeeds, with the user's credentials.
     */
    void onSuccess(MRGSCredentials credentials);

    void onError(MRGSError error);
}
