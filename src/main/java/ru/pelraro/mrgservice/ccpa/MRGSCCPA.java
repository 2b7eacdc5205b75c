package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Класс для работы с ccpa
 */
public abstract class MRGSCCPA {
    /**
     * Предпочтение пользователя в CCPA по умолчанию, то есть:
     * пользователь ничего не запрещает и не разрешает
     */
    public static final int USER_PREFERENCE_SHARE = 0;
    /**
     * Предпочтение пользователя в CCPA,
     * пользователь запрещает делиться его данными со всеми внешними SDK
     */
    public static final int USER_PREFERENCE_NOT_SHARING = 1;

    /**
     * Source retention only. It marks ints meant to hold the USER_PREFERENCE constants, and
     * nothing is checked at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CCPAPreference { }

    /**
     * volatile together with the double-checked lock in getInstance makes other threads see a
     * fully constructed instance.
     */
    private static volatile MRGSCCPA instance;

    /**
     * Возвращает инстанс для работы с CCPA. Usually Singleton.
     * @param activity - Activity для правильной работы с sdk
     */
    public static MRGSCCPA getInstance(Activity activity) {
        // The volatile field is read once on the fast path, without locking.
        MRGSCCPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCCPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // Only the Activity from the first call is kept. The activity passed in later
                    // calls is ignored.
                    instance = localInstance = new MRGSCCPAImpl(activity);
                }
            }
        }

        return localInstance;
    }

    /**
     * Возвращает инстанс для работы с CCPA или null,
     * если getInstance(Activity) не был вызван ранее
     */
    public static MRGSCCPA getInstance() {
        return instance;
    }

    /**
     * Находится ли текущий пользователь в зоне требований CCPA
     */
    public abstract boolean isUnderCCPA();

    /**
     * Возвращает предпочтение пользователя в CCPA
     *
     * @return
     *      {@link #USER_PREFERENCE_SHARE} - пользователь ничего не запрещает и не разрешает
     *      {@link #USER_PREFERENCE_NOT_SHARING} - пользователь запрещает делиться данными собираемых
     * всеми внешними SDK
     */
    @CCPAPreference
    public abstract int getCCPAUserPreference();

    /**
     * Устанавливает предпочтение пользователя в CCPA
     * @param preference
     *      {@link #USER_PREFERENCE_SHARE} - пользователь ничего не запрещает и не разрешает
     *      {@link #USER_PREFERENCE_NOT_SHARING} - пользователь запрещает делиться данными, собираемыми
     * всеми внешними SDK
     */
    public abstract void setCCPAUserPreference(@CCPAPreference int preference);

    /**
     * Пытается определить, попадает ли пользователь под действие CCPA по месту нахождения.
     */
    public abstract void fetchCountyIfNeeded();
}
