// Stand-in for the Vungle SDK (com.vungle.warren): keeps the CCPA consent status it was given.
package com.vungle.warren;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    /** Last status passed to updateCCPAStatus; null until it is called. */
    public static Consent ccpaStatus;

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }
}
