package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * Авторизационные данные пользователя.
 */
public class MRGSCredentials {

    /**
     * The network is fixed at construction; the user id, user and auth info can be set later and
     * stay null until then.
     */
    private final MRGSAuthenticationNetwork socialId;
    private String userId;
    private MRGSUser user;
    private MRGSAuthInfo authInfo;

    /**
     * Создает авторизационный данные с {@link MRGSAuthenticationNetwork#Unknown} типом
     *
     * @deprecated - используйте {@link #MRGSCredentials(MRGSAuthenticationNetwork)}
     */
    @Deprecated
    public MRGSCredentials() {
        // Delegates with Unknown, so callers of this constructor get credentials that are not
        // bound to any network.
        this(MRGSAuthenticationNetwork.Unknown);
    }

    /**
     * Создает авторизационные данные для конкретной соцсети
     *
     * @param socialId - ИД соцсети {@link MRGSAuthenticationNetwork}
     */
    public MRGSCredentials(MRGSAuthenticationNetwork socialId) {
        this.socialId = socialId;
    }

    /**
     * @return - тип соцсети авторизционных данных
     */
    public MRGSAuthenticationNetwork getSocialId() {
        return socialId;
    }

    /**
     * Возвращает id пользователя
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    @Override
    public String toString() {
        // The output includes authInfo, whose toString prints the token and the secret.
        return "MRGSCredentials{" +
                "socialId=" + socialId +
                ", userId='" + userId + '\'' +
                ", user=" + user +
                ", authInfo=" + authInfo +
                '}';
    }
}
