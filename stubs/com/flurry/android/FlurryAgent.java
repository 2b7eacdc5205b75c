// Stand-in for the Flurry SDK (com.flurry.android): keeps the data-sale opt-out flag it was given.
package com.flurry.android;

public class FlurryAgent {
    /** Last value passed to setDataSaleOptOut; null until it is called. */
    public static Boolean dataSaleOptOut;

    public static void setDataSaleOptOut(boolean isOptOut) {
        dataSaleOptOut = isOptOut;
    }
}
