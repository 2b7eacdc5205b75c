/*
 * Loads the current user's pending app requests from me/apprequests and hands back the raw 'data'
 * list. The request runs in the background, and both success and error are delivered on the UI
 * thread.
 */
package ru.pelraro.mrgservice.facebook.api;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.social.MRGSSocial;

public class GameRequests extends GraphRequest {

    public GameRequests(Token token) {
        super(token, "me/apprequests");
    }

    public void execute(final MRGSSocial.GameRequestCallback callback) {
        execute(new GraphRequest.RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                final MRGSList response = getRequestsFromResponse(data);

                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response);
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

    /**
     * Never returns null: a null response and a missing 'data' key both give an empty MRGSList, so
     * callers can iterate without checks. A 'data' value that is not a list throws
     * ClassCastException.
     */
    private MRGSList getRequestsFromResponse(MRGSMap response) {
        if (response != null) {
            MRGSList data = (MRGSList) response.get("data");

            if(data == null) data = new MRGSList();

            return data;
        } else {
            return new MRGSList();
        }
    }

}
