/*
 * Declares the social calls one network exposes for a logged-in user: friend lists, user lookups
 * and game requests, each answering through a callback with onSuccess or onError.
 */
package ru.pelraro.mrgservice.social;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;

/**
 * Social graph calls of a network the user is logged in to. User lookups answer through
 * {@link MRGSAuthentication.UserCallback}.
 */
public interface MRGSSocial {

    void getFriends(FriendsCallback callback);

    /**
     * Single lookups reuse the authentication user callback, while list lookups answer through
     * FriendsCallback.
     */
    void getUserWithId(String userId, MRGSAuthentication.UserCallback callback);

    void getUsersWithId(List<String> userIds, FriendsCallback callback);

    /**
     * Takes no recipients list; the overload below takes explicit recipients.
     */
    void sendGameRequest(String title, String message, boolean onlyNonUsers, GameRequestResultCallback callback);

    void sendGameRequest(String title, String message, boolean onlyNonUsers, List<String> recipients, GameRequestResultCallback callback);

    void getGameRequests(GameRequestCallback callback);

    void deleteGameRequest(String requestId, GameRequestDeleteCallback callback);

    /**
     * Shared by getFriends and getUsersWithId, both of which yield a list of users.
     */
    interface FriendsCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }

    interface GameRequestResultCallback {
        void onSuccess(List<String> recipients);

        void onError(MRGSError error);
    }

    /**
     * Game requests arrive as an MRGSList rather than a java.util.List.
     */
    interface GameRequestCallback {
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
