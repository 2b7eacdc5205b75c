// Stand-in for the Facebook cloud-gaming library (com.facebook.gamingservices.cloudgaming): the
// callback that receives an answer from the cloud daemon.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public final class DaemonRequest {
    private DaemonRequest() {
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
