/*
 * Gives the app one shared Facebook object that hides which backend does the work. The first call
 * to createInstance picks FacebookCould or FacebookMobile from settings.isCloud() and keeps it in
 * base. Every interface method then passes its arguments to that object and returns its result
 * unchanged. createInstance must run before getInstance, which otherwise logs an error and returns
 * null. Callbacks and threading are whatever the chosen backend does.
 */
package ru.pelraro.mrgservice.facebook;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.cloud.FacebookCould;
import ru.pelraro.mrgservice.facebook.mobile.FacebookMobile;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * Основной класс для работы с facebook SDK.
 */
public class MRGSFacebook implements Facebook {

    /**
     * Название facebook SDK.
     */
    private static final String SDK_NAME = "Facebook";

    /**
     * Volatile so that a thread reading it outside the lock in createInstance sees a fully
     * constructed object once the reference is set.
     */
    private static volatile MRGSFacebook instance;

    /**
     * Set once in the constructor, so the choice between the cloud and mobile backends cannot
     * change for the life of the instance.
     */
    private final Facebook base;

    private MRGSFacebook(AppSettings settings){
        // Example: settings whose isCloud() is true give a FacebookCould base, and false gives
        // FacebookMobile; a null settings throws NullPointerException here.
        if(settings.isCloud()){
            base = new FacebookCould(settings);
        } else {
            base = new FacebookMobile(settings);
        }
    }
    ///region initialize / instance
    /**
     * Инициализация фейсбука с настройками
     * @param settings настройки  для работы
     * @return инстанция с настройками
     */
    public static MRGSFacebook createInstance(AppSettings settings) {
        // Double-checked locking: the unlocked read is the fast path, and the second read under
        // the lock stops two racing threads from each building an instance. Once an instance
        // exists, later calls return it and ignore their settings argument.
        MRGSFacebook result = instance;
        if (result == null) {
            // The lock object is the FacebookMobile class, so any other code that synchronizes on
            // that class shares this lock.
            synchronized (FacebookMobile.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSFacebook(settings);
                }
            }
        }
        return result;
    }

    /**
     * Инстанция, полученная в {@link #createInstance(AppSettings)}
     * @return null если не инициализировано
     */
    public static MRGSFacebook getInstance() {
        // Logging does not throw, so callers get null here and must check for it before use.
        if (instance == null) {
            MRGSLog.error("MRGSFacebook not initialized!!!");
        }
        return instance;
    }
    ///endregion

    ///region MRGSAuthentication
    @Override
    public void login(MRGSLoginCallback callback) {
        // From here on each method is a one-line delegation; a method added to Facebook or its
        // parent interfaces needs a matching forward in this class.
        base.login(callback);
    }

    @Override
    public void loginWithScopes(List<String> permissions, MRGSLoginCallback callback) {
        base.loginWithScopes(permissions, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        base.setOnExternalLogoutCallback(callback);
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return base.getAuthInfo();
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        base.getAuthInfo(callback);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback, int width, int height) {
        base.getUserAvatar(user, callback, width, height);
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return base.getNetwork();
    }
    ///endregion

    ///region MRGSSocial
    @Override
    public void getFriends(final MRGSSocial.FriendsCallback callback) {
        base.getFriends(callback);
    }

    @Override
    public void getUserWithId(String uid, UserCallback callback) {
        base.getUserWithId(uid, callback);
    }

    @Override
    public void getUsersWithId(List<String> uids, MRGSSocial.FriendsCallback callback) {
        base.getUsersWithId(uids, callback);
    }
    @Override
    public void sendGameRequest(String title, String message, boolean onlyNonUsers, GameRequestResultCallback callback) {
        base.sendGameRequest(title, message, onlyNonUsers, callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean onlyNonUsers, List<String> to, GameRequestResultCallback callback) {
        base.sendGameRequest(title, message, onlyNonUsers, to, callback);
    }

    @Override
    public void getGameRequests(GameRequestCallback callback) {
        base.getGameRequests(callback);
    }

    @Override
    public void deleteGameRequest(String requestId, GameRequestDeleteCallback callback) {
        base.deleteGameRequest(requestId, callback);
    }
    ///endregion

    /**
     * Настройки facebook SDK
     */
    @Override
    public AppSettings getAppSettings() {
        return base.getAppSettings();
    }

    /**
     * Возвращает название SDK фейсбука
     * @return - "Facebook"
     */
    public static String getSdkName() {
        // A constant name for this SDK, the same whichever backend was chosen.
        return SDK_NAME;
    }
}
