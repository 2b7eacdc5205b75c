// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): keeps the data processing options it
// was told (Limited Data Use), so a run can read them back.
package com.facebook;

public final class FacebookSdk {
    private static String[] dataProcessingOptions;
    private static int dataProcessingCountry;
    private static int dataProcessingState;

    private FacebookSdk() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static synchronized void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
        dataProcessingCountry = country;
        dataProcessingState = state;
    }

    /** The options last set, or null if none were ever set. */
    public static synchronized String[] getDataProcessingOptions() {
        return dataProcessingOptions == null ? null : dataProcessingOptions.clone();
    }

    public static synchronized int getDataProcessingOptionsCountry() {
        return dataProcessingCountry;
    }

    public static synchronized int getDataProcessingOptionsState() {
        return dataProcessingState;
    }
}
