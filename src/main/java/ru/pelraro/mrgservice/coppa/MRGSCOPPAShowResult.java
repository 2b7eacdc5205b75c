/*
 * Carries the one Reason the COPPA flow ended or was not shown; each Reason holds a readable
 * description.
 */
package ru.pelraro.mrgservice.coppa;

import androidx.annotation.NonNull;

/**
 * Why the COPPA flow ended, or why it was not shown.
 */
public class MRGSCOPPAShowResult {

    public enum Reason {
        UNKNOWN("Unknown"),
        USER_OVERAGED("The user is 13 or older"),
        NO_AGREEMENT_UPDATES("No agreement updates since the parent's approval"),
        AGREEMENT_ACCEPTED("The agreement is accepted"),
        OUTSIDE_SCOPE_COPPA("The user is outside the COPPA scope");

        /**
         * Readable text for callers; toString prints the enum constant's name, not this text.
         */
        public final String description;

        Reason(String description) {
            this.description = description;
        }
    }

    private final Reason reason;

    public MRGSCOPPAShowResult(@NonNull Reason reason) {
        this.reason = reason;
    }

    @NonNull
    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "MRGSCOPPAShowResult{reason=" + reason + "}";
    }
}
