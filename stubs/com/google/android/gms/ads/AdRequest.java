// Stand-in for Google Mobile Ads (com.google.android.gms.ads): present only so the AdMob CCPA handler finds the SDK;
// that handler calls no member and writes its IAB US privacy string to the app's default preferences.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }
}
