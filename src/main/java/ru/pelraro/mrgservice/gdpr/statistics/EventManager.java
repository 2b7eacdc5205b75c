/*
 * Contract for reporting GDPR agreement events: agreement opened, agreement accepted, and retrying
 * previously queued unsent events.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

public interface EventManager {

    void sendOpenAgreementEvent(String appId);

    void sendAcceptAgreementEvent(String appId, boolean isDialog, String countryCode, boolean sendEmail);

    void resendUnsentEvents();
}
