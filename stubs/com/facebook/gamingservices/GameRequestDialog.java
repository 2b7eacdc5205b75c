// Stand-in for the Facebook gaming-services game request dialog
// (com.facebook.gamingservices.GameRequestDialog): show() plays the player's part in place and
// answers the registered callback. Recipients are the ones given, else the signed-in player's
// friends picked by the filter (playing the app or not); no one to send to is a cancel.
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.cloudgaming.CloudPlayers;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    private static int requestCount;

    private final Activity activity;
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        // With no callback registered this returns without doing anything, where the library would
        // still show its dialog.
        if (callback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (activity == null || token == null || token.isExpired()) {
            callback.onError(new FacebookException("The game request dialog needs a signed-in player"));
            return;
        }
        List<String> recipients = new ArrayList<>(content.getRecipients());
        for (String id : recipients) {
            if (!CloudPlayers.isUser(id)) {
                callback.onError(new FacebookException("Unknown recipient: " + id));
                return;
            }
        }
        if (recipients.isEmpty()) {
            GameRequestContent.Filters filters = content.getFilters(); // none: every friend
            if (filters != GameRequestContent.Filters.APP_USERS) {
                recipients.addAll(CloudPlayers.friendsOf(token.getUserId(), false));
            }
            if (filters != GameRequestContent.Filters.APP_NON_USERS) {
                recipients.addAll(CloudPlayers.friendsOf(token.getUserId(), true));
            }
        }
        if (recipients.isEmpty()) {
            callback.onCancel();
            return;
        }
        String requestId;
        // Request ids come from a per-process counter starting at 1, not from the Facebook service
        // as in the library.
        synchronized (GameRequestDialog.class) {
            requestId = String.valueOf(++requestCount);
        }
        callback.onSuccess(new Result(requestId, recipients));
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = Collections.unmodifiableList(new ArrayList<>(requestRecipients));
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
