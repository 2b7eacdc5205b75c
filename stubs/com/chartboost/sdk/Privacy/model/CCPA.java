// Stand-in for the Chartboost SDK CCPA consent model (com.chartboost.sdk.Privacy.model): holds one consent value.
package com.chartboost.sdk.Privacy.model;

public class CCPA {
    public enum CCPA_CONSENT { OPT_IN_SALE, OPT_OUT_SALE }

    public final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }
}
