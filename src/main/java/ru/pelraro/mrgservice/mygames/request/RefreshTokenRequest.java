/*
 * Sends the refresh token as a form POST through TransferManager's client on a background thread,
 * then turns the answer into MyGames credentials. Each stage that fails reports through onError
 * and returns, so later stages run only on a successful answer.
 */
package ru.pelraro.mrgservice.mygames.request;

import org.json.JSONObject;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.api.MediaType;

/**
 * Exchanges the MyGames refresh token for a new session at the MRGS server. The callback runs on
 * a background thread: 57 when the server can't be reached, 55 when it refuses, -1 for an answer
 * that can't be read.
 */
public class RefreshTokenRequest {

    private final String appId;
    private final String refreshToken;

    public RefreshTokenRequest(String appId, String refreshToken) {
        this.appId = appId;
        this.refreshToken = refreshToken;
    }

    public void getToken(final MRGSLoginCallback callback) {
        // getToken returns at once; the network call and both callbacks happen on the thread
        // MRGSThreadUtil picks.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    // The token is URL-encoded so characters such as & or = don't break the form
                    // body.
                    HttpRequest request = new HttpRequest.Builder()
                            .url(MRGService.getMRGSHost().social(appId, "mygames/token"))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, "refresh_token=" + Utility.encodeUrl(refreshToken)))
                            .build();
                    response = TransferManager.getClient().newCall(request).execute();
                } catch (IOException e) {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
                    return;
                }
                // An unsuccessful response is reported with its status code before the body is
                // parsed.
                if (!response.isSuccessful()) {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "HTTP Response error " + response.code()));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body());
                    String accessToken = json.getString("access_token");
                    // access_token and expires_in are required; a missing or mistyped one throws
                    // and lands in the catch below.
                    int expiresIn = json.getInt("expires_in");
                    // A server that keeps the refresh token may leave it out of the answer.
                    String newRefreshToken = json.optString("refresh_token", refreshToken);
                    MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                    credentials.setAuthInfo(new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames,
                            accessToken, newRefreshToken, MRGS.timeUnix() + expiresIn));
                    callback.onSuccess(credentials);
                } catch (Exception e) {
                    callback.onError(new MRGSError(-1, "Can not decode response: " + e.getMessage()));
                }
            }
        });
    }
}
