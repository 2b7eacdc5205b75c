/*
 * Adapts a user lookup into a login result: on success it packs the Facebook network, the auth
 * info given at construction, the user's id and the user into credentials for the login callback.
 * Both outcomes are delivered through the UI thread. FacebookCould builds one per login call and
 * passes it to getCurrentUser.
 */
package ru.pelraro.mrgservice.facebook.cloud;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;

public class UserInfoInterceptor implements MRGSAuthentication.UserCallback {

    private final MRGSAuthInfo authInfo;
    private final MRGSLoginCallback callback;

    /**
     * Package-private, so only classes in this package build it; authInfo may be null if no token
     * existed when login read it.
     */
    UserInfoInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
        this.callback = callback;
        this.authInfo = authInfo;
    }

    @Override
    public void onSuccess(final MRGSUser userInfo) {
        final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);
        credentials.setAuthInfo(authInfo);
        credentials.setUserId(userInfo.userId());
        credentials.setUser(userInfo);


        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(credentials);
            }
        });

    }

    @Override
    public void onError(final MRGSError error) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
