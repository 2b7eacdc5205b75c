// Stand-in for the Mintegral SDK (com.mintegral.msdk): keeps the do-not-track status it was given.
package com.mintegral.msdk;

public class MIntegralSDK {
    /** Last value passed to setDoNotTrackStatus; null until it is called. */
    public static Boolean doNotTrackStatus;

    public void setDoNotTrackStatus(boolean status) {
        doNotTrackStatus = status;
    }
}
