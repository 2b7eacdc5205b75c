package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * Основной интерфейс авторизации
 */
@SuppressWarnings("unused")
public interface MRGSAuthentication {
    /**
     * @return true если пользователь авторизован в данной соцсети
     */
    boolean isLoggedIn();

    /**
     * Запускает сценарий авторизации в соцсети указанной при инициализации {@link MRGSAuthentication}
     */
    void login(final MRGSLoginCallback callback);

    /**
     * Запускает сценарий авторизации в соцсети указанной с необходимыми пермишенами
     *
     * @param callback - коллбек успеха/ошибки
     * @param scopes   - набор пермишенов
     */
    void loginWithScopes(List<String> scopes, MRGSLoginCallback callback);

    /**
     * Возвращает платформу соцсети, с которой работаем
     */
    MRGSAuthenticationNetwork getNetwork();

    /**
     * Возвращает текущего авторизованного пользователя.
     */
    void getCurrentUser(final UserCallback callback);

    /**
     * Сценарий выхода из соцсети
     */
    void logout();

    /**
     * получение информации об авторизации
     *
     * @param callback         коллбек с результатом запроса (если данные получены)
     */
    void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback);

    /**
     * Synchronous variant kept for compatibility; the callback form getAuthInfo(BiConsumer) is
     * preferred.
     */
    @Deprecated
    MRGSAuthInfo getAuthInfo();

    /**
     * Registers the listener called when the user is logged out outside this API.
     */
    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);

    /**
     * Возвращает юрл аватарки пользователя
     *
     * @param callback
     * @param width
     * @param height
     */
    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    /**
     * Возвращает юрл аватарки пользователя
     *
     * @param callback
     */
    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    /**
     * Only one of onSuccess or onError is expected per getCurrentUser request.
     */
    interface UserCallback {
        /**
         * Возвращает успех загрузки данных пользователя
         *
         * @param user - пользователь
         */
        void onSuccess(MRGSUser user);

        /**
         * Возвращает результат неуспеха загрузки данных пользователя
         *
         * @param error - ошибка загрузки
         */
        void onError(MRGSError error);
    }

    /**
     * Вызывается при внешнем выходе из соцсети
     */
    interface ExternalLogoutCallback {
        /**
         * Произошел внешний разлогин
         */
        void onUserLogout(MRGSAuthenticationNetwork network);
    }
}
