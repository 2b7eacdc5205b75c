/*
 * Holds the CCPA state in MRGSCCPAState and forwards the user's sharing choice to external SDKs
 * through PrivacyMediator. The constructor and every preference change run updateMediator, which
 * compares the stored preference with a persisted disabled flag to decide whether to call
 * preventShareData, allowShareData or nothing. fetchCountyIfNeeded asks CountryFetcher for the
 * location only while the user is not yet marked under CCPA. The callback marks the user only for
 * country US with region CA.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;
import android.util.Log;

import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.CountryFetcher;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public class MRGSCCPAImpl extends MRGSCCPA {
    private static final String CCPA_REQUIRED_COUNTRY = "US";
    private static final String CCPA_REQUIRED_REGION = "CA";

    private final MRGSCCPAState state;
    private final PrivacyMediator mediator;

    public MRGSCCPAImpl(Activity activity) {
        this.state = new MRGSCCPAState(activity);
        this.mediator = new PrivacyMediator(activity);
        updateMediator();
    }

    /**
     * Example: with NOT_SHARING stored, each call disables the SDKs again. After a switch to
     * SHARE, the first call sees the flag, clears it and allows sharing, and later calls do
     * nothing because the flag is now false. A user who never opted out never triggers
     * allowShareData.
     */
    private void updateMediator() {
        if (getCCPAUserPreference() == MRGSCCPA.USER_PREFERENCE_NOT_SHARING) {
            Log.v("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData();
        } else if (state.hasDisabledExternalSDKs()) {
            Log.v("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData();
        }
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    @CCPAPreference
    @Override
    public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    @Override
    public void setCCPAUserPreference(@CCPAPreference int preference) {
        // Stores the value and tells the SDKs at once.
        state.setCCPAPreference(preference);
        updateMediator();
    }

    @Override
    public void fetchCountyIfNeeded() {
        // Once the flag is true no further fetch happens, so it stays true until reset clears the
        // state.
        if (!isUnderCCPA()) {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country country) {
                    onCountryChanged(country);
                }
            });
        } else {
            Log.v("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    public void onCountryChanged(Country country) {
        // A null country leaves the stored flag unchanged.
        if (country != null) {
            Log.v(
                    "MRGSGDPR",
                    String.format(
                            "Received country and region info for CCPA - country: %s, region: %s",
                            country.country,
                            country.region
                    )
            );
            state.setUnderCCPA(isCalifornia(country));
        }
    }

    private boolean isCalifornia(Country country) {
        // Matching ignores case, so "us" and "ca" also qualify; a null field fails
        // equalsIgnoreCase and gives false.
        return CCPA_REQUIRED_COUNTRY.equalsIgnoreCase(country.country)
                && CCPA_REQUIRED_REGION.equalsIgnoreCase(country.region);
    }

    public void reset() {
        // The SDKs are told to share before clear removes the preference and the disabled flag.
        state.setCCPAPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
        updateMediator();
        state.clear();
    }
}
