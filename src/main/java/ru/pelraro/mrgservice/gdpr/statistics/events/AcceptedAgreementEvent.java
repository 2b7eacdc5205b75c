/*
 * Event subtype for agreement acceptance, tagged with ACTION so that events reloaded from JSON can
 * be recognised by the manager.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

public class AcceptedAgreementEvent extends Event {

    public static final String ACTION = "mrgsgdpr";

    private AcceptedAgreementEvent() {
        super(ACTION);
    }

    /**
     * Copies all three param maps of another event, including its action entry, so an existing
     * event can be extended with extra fields.
     */
    private AcceptedAgreementEvent(Event event) {
        this();
        getGetParams().putAll(event.getGetParams());
        getPostParams().putAll(event.getPostParams());
        getHeaderParams().putAll(event.getHeaderParams());
    }

    public static Event.Builder builder() {
        return new Event.Builder(new AcceptedAgreementEvent());
    }

    public static Event.Builder builder(Event event) {
        return new Event.Builder(new AcceptedAgreementEvent(event));
    }
}
