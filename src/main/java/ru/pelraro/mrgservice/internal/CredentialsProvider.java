/*
 * Collects access tokens from the logged-in social sessions as a list of maps with "network" and
 * "token" keys, in the order Facebook, My Games, VK. A network is left out when its instance is
 * null, it is not logged in, or it has no auth info, so the list holds zero to three entries.
 */
package ru.pelraro.mrgservice.internal;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.internal.functions.Provider;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.vk.MRGSVK;

class CredentialsProvider implements Provider<List<MRGSMap>> {

    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";

    private static final String NETWORK_FB = "fb";
    private static final String NETWORK_MY_GAMES = "mygames";
    private static final String NETWORK_VK = "vk";

    private CredentialsProvider() {
    }

    @Override
    public List<MRGSMap> get() {
        // The capacity of 3 matches the three networks queried.
        List<MRGSMap> credentials = new ArrayList<>(3);
        applyCredentials(credentials, NETWORK_FB, MRGSFacebook.getInstance());
        applyCredentials(credentials, NETWORK_MY_GAMES, MRGSMyGames.getInstance());
        applyCredentials(credentials, NETWORK_VK, MRGSVK.getInstance());
        return credentials;
    }

    /**
     * Appends at most one entry; a logged-in VK session, for example, adds a map with network "vk"
     * and token set to its access token.
     */
    private void applyCredentials(List<MRGSMap> credentials, String networkName, MRGSAuthentication authentication) {
        if (authentication != null && authentication.isLoggedIn()) {
            MRGSAuthInfo authInfo = authentication.getAuthInfo();
            if (authInfo == null) {
                return;
            }
            MRGSMap credential = new MRGSMap();
            credential.put(J_NETWORK, networkName);
            credential.put(J_TOKEN, authInfo.accessToken());
            credentials.add(credential);
        }
    }
}
