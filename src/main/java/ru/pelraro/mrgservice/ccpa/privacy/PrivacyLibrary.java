package ru.pelraro.mrgservice.ccpa.privacy;

/**
 * One CCPA handler per ad or analytics SDK.
 */
public interface PrivacyLibrary {
    /**
     * True when this handler's SDK is present in the app.
     */
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
