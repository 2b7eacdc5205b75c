/*
 * Fetches one Graph API user, the current one through the 'me' path or another by id, and turns
 * the map into an MRGSUser with Utility.parseUserInfo. Parsing runs on the background thread, and
 * both success and error are posted to the UI thread.
 */
package ru.pelraro.mrgservice.facebook.api;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.internal.Utility;

public class UserRequest extends GraphRequest {

    public interface UserRequestCallback {
        void onSuccess(MRGSUser user);
        void onError(MRGSError error);
    }

    public UserRequest(Token token) {
        this(token, "me");
    }

    /**
     * The uid becomes the path segment and is URL-encoded by addPath; for example 'me' or a
     * numeric user id.
     */
    public UserRequest(Token token, String uid) {
        super(token, uid);
    }

    public void execute(final UserRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                // The token's game-login flag is passed to the parser, matching the host the
                // request was sent to.
                final MRGSUser user = Utility.parseUserInfo(data, token.isGameLogin());

                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(user);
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
        }, MRGSRestClient.RequestMethod.GET);
    }

}
