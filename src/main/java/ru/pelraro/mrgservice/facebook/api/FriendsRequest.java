/*
 * Fetches the current user's friend list from the Graph API and turns each entry into an MRGSUser.
 * execute reuses the base GET request and parses on the background thread. It then posts the
 * result or the error to the UI thread.
 */
package ru.pelraro.mrgservice.facebook.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.internal.Utility;

public class FriendsRequest extends GraphRequest {

    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> friends);
        void onError(MRGSError error);
    }

    public FriendsRequest(Token token) {
        super(token, "me/friends");
    }

    private List<MRGSUser> parseFriends(MRGSMap response) {
        // A response without a 'data' key yields an empty, immutable list rather than null.
        MRGSList list = (MRGSList) response.get("data");

        if (list != null) {
            List<MRGSUser> friends = new ArrayList<>(list.size());

            // The double cast treats every element as an MRGSMap; an element of any other type
            // throws ClassCastException during iteration.
            for (MRGSMap userData : (Iterable<MRGSMap>) (Iterable) list) {
                // The token's game-login flag, which also chose the request host, is passed along
                // to the parser.
                friends.add(Utility.parseUserInfo(userData, token.isGameLogin()));
            }

            return friends;
        } else {
            return Collections.emptyList();
        }
    }

    public void execute(final FriendsRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                // Parsing happens before the hop to the UI thread, so only the finished list
                // crosses threads.
                final List<MRGSUser> result = parseFriends(data);

                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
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
