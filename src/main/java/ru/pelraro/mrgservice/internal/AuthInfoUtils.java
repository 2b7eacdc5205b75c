/*
 * Checks token expiry against MRGS.timeUnix(). An expirationDate of zero or less means the token
 * never expires, so both checks return false for it.
 */
package ru.pelraro.mrgservice.internal;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;

public class AuthInfoUtils {

    private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

    public static boolean isExpired(MRGSAuthInfo info) {
        long expirationDate = info.expirationDate();
        return expirationDate > 0 && expirationDate <= MRGS.timeUnix();
    }

    public static boolean isAlmostExpired(MRGSAuthInfo info) {
        // Also true once the token has already expired. For example, expiry 1000 and now 700 leave
        // 300, which is within the 300-second margin.
        return info.expirationDate() > 0
                && info.expirationDate() - MRGS.timeUnix() <= MIN_EXPIRED_TIME;
    }

    private AuthInfoUtils() {
    }
}
