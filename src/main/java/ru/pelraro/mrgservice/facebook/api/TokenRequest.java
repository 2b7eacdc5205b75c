/*
 * Refreshes the current token by calling oauth/access_token with grant_type fb_extend_sso_token
 * and the app id. On success the same Token object is updated from the response and passed to the
 * login callback, which runs on the background thread.
 */
package ru.pelraro.mrgservice.facebook.api;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;

public class TokenRequest extends GraphRequest {

    public TokenRequest(String appId, Token token) {
        super(token, "oauth");
        addPath("access_token");
        addParam("grant_type", "fb_extend_sso_token");
        addParam("client_id", appId);
    }

    public void execute(final FacebookLogin loginCallback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                loginCallback.onSuccess(updateToken(data));
            }

            @Override
            public void onError(MRGSError error) {
                loginCallback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    private Token updateToken(MRGSMap map) {
        // Changes the shared token in place, so every holder of this Token sees the refreshed
        // values.
        token.refresh(map);
        return token;
    }

}
