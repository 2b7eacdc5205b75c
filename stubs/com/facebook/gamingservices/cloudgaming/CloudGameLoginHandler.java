// Stand-in for the Facebook cloud-gaming login (com.facebook.gamingservices.cloudgaming): init
// signs the cloud session's player in (see CloudPlayers) and makes their token the current one.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

public final class CloudGameLoginHandler {
    static boolean runningInCloud;

    private CloudGameLoginHandler() {
    }

    /**
     * timeoutInSec is ignored here; the SDK uses it as the limit for waiting on the cloud daemon.
     */
    public static synchronized AccessToken init(Context context, int timeoutInSec) throws FacebookException {
        AccessToken token = CloudPlayers.issueToken();
        AccessToken.setCurrentAccessToken(token);
        runningInCloud = true;
        return token;
    }

    public static synchronized boolean isRunningInCloud() {
        return runningInCloud;
    }
}
