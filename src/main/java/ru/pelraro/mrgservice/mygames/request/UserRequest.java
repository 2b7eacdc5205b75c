/*
 * Posts the access token as a form to the MyGames user endpoint through TransferManager's client.
 * It then copies the fields of the answer into an MRGSUser for the MyGames network. Network,
 * status and parse failures each end in one onError and return before the user is built.
 */
package ru.pelraro.mrgservice.mygames.request;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.mygames.MyGamesUser;

/**
 * Loads the profile of the MyGames account behind an access token from the MRGS server. The answer
 * is the shape {@link MyGamesUser#from} reads. The callback runs on a background thread, with the
 * same error codes as {@link RefreshTokenRequest}.
 */
public class UserRequest {

    private final String appId;
    private final String accessToken;

    public UserRequest(String appId, String accessToken) {
        this.appId = appId;
        this.accessToken = accessToken;
    }

    public void getUser(final MRGSAuthentication.UserCallback callback) {
        // getUser returns at once; the request and the callback run on the background thread.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    HttpRequest request = new HttpRequest.Builder()
                            .url(MRGService.getMRGSHost().social(appId, "mygames/user"))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, "access_token=" + Utility.encodeUrl(accessToken)))
                            .build();
                    response = TransferManager.getClient().newCall(request).execute();
                } catch (IOException e) {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
                    return;
                }
                if (!response.isSuccessful()) {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "HTTP Response error " + response.code()));
                    return;
                }
                // mapWithString gives null for a body it can't parse. A parsed answer without
                // user_id also counts as unreadable, so MyGamesUser.from only sees maps that have
                // it.
                MRGSMap data = MRGSJson.mapWithString(response.body());
                if (data == null || !data.containsKey("user_id")) {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                    return;
                }
                MyGamesUser myGamesUser = MyGamesUser.from(data);
                MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                user.setId(myGamesUser.getId());
                // Passes nickname, full name, first name and last name in that order; the last
                // argument is always the empty string here.
                user.setName(myGamesUser.getNickname(), myGamesUser.getFullName(), myGamesUser.getFirstName(), myGamesUser.getLastName(), "");
                user.setBirthDate(myGamesUser.getBirthday());
                user.setGender(myGamesUser.getGender());
                // Unlike RefreshTokenRequest, nothing here catches exceptions after the status
                // check, so an exception from from() or onSuccess leaves run() instead of becoming
                // onError.
                callback.onSuccess(user);
            }
        });
    }
}
