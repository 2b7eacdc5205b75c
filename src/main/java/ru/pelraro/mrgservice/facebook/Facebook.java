package ru.pelraro.mrgservice.facebook;

import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.social.MRGSSocial;

/**
 * Интерфейс для класса MRGSFacebook.
 * Все методы реализованы в FacebookCould и FacebookMobile
 */
public interface Facebook extends MRGSAuthentication, MRGSSocial {

    /**
     * Настройки MRGSFacebook
     * @return настройки MRGSFacebook
     */
    AppSettings getAppSettings();

}
