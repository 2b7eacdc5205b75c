package ru.pelraro.mrgservice;

import android.content.Context;

import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;

/**
 * Класс для работы с GDPR: соглашение пользователя с текущей версией соглашения
 */
public abstract class MRGSGDPR {

    /**
     * Сохраняет, что пользователь принял текущую версию соглашения, и отправляет событие на сервер
     * @param isDialog - соглашение принято в диалоге
     * @param sendEmail - соглашение подтверждено по email
     * @param appId - MRGS app id
     */
    public abstract void setUserHasAcceptedAgreement(Context context, boolean isDialog, boolean sendEmail, String appId);

    public static final class MRGSGDPRFactory {
        private static volatile MRGSGDPR instance;

        private MRGSGDPRFactory() {
        }

        public static MRGSGDPR getMRGSGDPR() {
            // Double-checked locking: volatile makes sure a thread that skips the lock sees a
            // fully built instance, and the check inside the lock means only one MRGSGDPRImpl is
            // made.
            if (instance == null) {
                synchronized (MRGSGDPRFactory.class) {
                    if (instance == null) {
                        instance = new MRGSGDPRImpl();
                    }
                }
            }
            return instance;
        }
    }
}
