// Stand-in for the Facebook SDK share model (com.facebook.share.model.GameRequestContent): what a
// game request dialog is asked to send.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * build copies the recipients into an unmodifiable list, which is empty when none were set; the
 * SDK class has more fields and enum values (ActionType also SEND, ASKFOR and TURN, Filters also
 * EVERYBODY), which this one lacks.
 */
public final class GameRequestContent {
    public enum ActionType {
        INVITE
    }

    public enum Filters {
        APP_USERS,
        APP_NON_USERS
    }

    private final String title;
    private final String message;
    private final ActionType actionType;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        actionType = builder.actionType;
        recipients = builder.recipients == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.recipients));
        filters = builder.filters;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public Filters getFilters() {
        return filters;
    }

    public static final class Builder {
        private String title;
        private String message;
        private ActionType actionType;
        private List<String> recipients;
        private Filters filters;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
