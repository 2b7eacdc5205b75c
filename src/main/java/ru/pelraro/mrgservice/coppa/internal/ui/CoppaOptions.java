/*
 * Immutable settings for one COPPA dialog, made with a fluent builder whose setters return the
 * builder for chaining. build checks nothing, so unset file names stay null and restriction
 * defaults to off. CoppaDialog.show later reports a null required file name as fileNotFound.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

/**
 * What one showing of the dialog needs: the app id the acceptance is recorded for, and the game's
 * text files of the four pages.
 */
public class CoppaOptions {
    private final String appId;
    private final String birthdayFile;
    private final String emailFile;
    private final String checkFile;
    private final String restrictFile;
    /**
     * When false, CoppaDialog.show does not require the restrict file to exist.
     */
    private final boolean restrictEnabled;

    /**
     * Values are copied here, so changing or reusing the builder afterwards does not affect
     * options that were already built.
     */
    private CoppaOptions(Builder builder) {
        this.appId = builder.appId;
        this.birthdayFile = builder.birthdayFile;
        this.emailFile = builder.emailFile;
        this.checkFile = builder.checkFile;
        this.restrictFile = builder.restrictFile;
        this.restrictEnabled = builder.restrictEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    public static class Builder {
        private String appId;
        private String birthdayFile;
        private String emailFile;
        private String checkFile;
        private String restrictFile;
        private boolean restrictEnabled;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setBirthdayFile(String birthdayFile) {
            this.birthdayFile = birthdayFile;
            return this;
        }

        public Builder setEmailFile(String emailFile) {
            this.emailFile = emailFile;
            return this;
        }

        public Builder setCheckFile(String checkFile) {
            this.checkFile = checkFile;
            return this;
        }

        public Builder setRestrictFile(String restrictFile) {
            this.restrictFile = restrictFile;
            return this;
        }

        public Builder setRestrictEnabled(boolean restrictEnabled) {
            this.restrictEnabled = restrictEnabled;
            return this;
        }

        /**
         * May be called more than once; each call returns a new, independent options object.
         */
        public CoppaOptions build() {
            return new CoppaOptions(this);
        }
    }
}
