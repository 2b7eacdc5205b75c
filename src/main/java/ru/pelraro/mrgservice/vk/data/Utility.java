/*
 * Converts VK SDK types into this library's: a VK access token into auth info and scope names into
 * VKScope values.
 */
package ru.pelraro.mrgservice.vk.data;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

public class Utility {

    private Utility() {
    }

    /**
     * The expiration date is in seconds; a token that never expires gives 0.
     */
    public static MRGSAuthInfo toAuthInfo(VKAccessToken token) {
        // getCreated is divided by 1000 to match seconds, e.g. created 5000000 and expiresIn 3600
        // give 5000 + 3600 = 8600; zero or negative expiresIn gives 0.
        long expirationDate = token.getExpiresIn() > 0 ? token.getCreated() / 1000 + token.getExpiresIn() : 0;
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte,
                token.getAccessToken(), "", expirationDate);
    }

    /**
     * Scope names VK does not know are left out.
     */
    public static List<VKScope> toVkScopes(List<String> scopes) {
        List<VKScope> result = new ArrayList<>();
        if (scopes != null) {
            for (String scope : scopes) {
                try {
                    // Upper-casing with Locale.US keeps names like "wall" mapping to WALL on any
                    // device locale; a null list gives an empty result.
                    result.add(VKScope.valueOf(scope.toUpperCase(Locale.US)));
                } catch (IllegalArgumentException e) {
                    MRGSLog.error("MRGSVK unknown scope: " + scope);
                }
            }
        }
        return result;
    }
}
