/*
 * Deletes one game request by sending a Graph API DELETE whose path is the request id, authorized
 * by the token.
 */
package ru.pelraro.mrgservice.facebook.api;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.social.MRGSSocial;

public class DeleteGameRequest extends GraphRequest {

    public DeleteGameRequest(Token token, String requestId) {
        super(token, requestId);
    }

    public void execute(final MRGSSocial.GameRequestDeleteCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                // The parsed response body is ignored, so any body that decodes as a map counts as
                // success. Both callbacks run on the background thread.
                callback.onSuccess();
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.DELETE);
    }
}
