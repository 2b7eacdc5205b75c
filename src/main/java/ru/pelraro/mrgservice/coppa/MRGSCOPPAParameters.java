/*
 * Mutable holder for the text file names the COPPA dialog is built with, plus a flag that turns on
 * the restrict file. No field is validated: names start as null and the flag as false. CoppaIml
 * reads these values each time the flow is about to show, so changes apply to later shows.
 */
package ru.pelraro.mrgservice.coppa;

/**
 * Text files parameters for COPPA
 */
final public class MRGSCOPPAParameters {
    private String birthdayFile;
    private String emailFile;
    private String checkFile;
    private String restrictFile;
    private boolean isRestrictEnabled;

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public void setBirthdayFile(String birthdayFile) {
        this.birthdayFile = birthdayFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public void setEmailFile(String emailFile) {
        this.emailFile = emailFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public void setCheckFile(String checkFile) {
        this.checkFile = checkFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public void setRestrictFile(String restrictFile) {
        this.restrictFile = restrictFile;
    }

    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    public void setRestrictEnabled(boolean restrictEnabled) {
        isRestrictEnabled = restrictEnabled;
    }
}
