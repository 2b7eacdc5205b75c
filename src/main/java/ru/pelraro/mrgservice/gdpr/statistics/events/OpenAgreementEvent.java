/*
 * Event subtype for opening the agreement; its ACTION is private, so the manager sends it by the
 * generic path for any non-accept action.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

public class OpenAgreementEvent extends Event {

    private static final String ACTION = "mrgsgdprOpen";

    private OpenAgreementEvent() {
        super(ACTION);
    }

    public static Event.Builder builder() {
        return new Builder(new OpenAgreementEvent());
    }
}
