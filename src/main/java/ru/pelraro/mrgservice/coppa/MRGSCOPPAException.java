package ru.pelraro.mrgservice.coppa;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Factory for the MRGSError values this module reports; the class is never instantiated.
 */
public abstract class MRGSCOPPAException {
    /**
     * Codes are stable integers carried inside MRGSError; CoppaIml also builds its network errors
     * with 4 directly, so changing ERROR_CODE_NETWORK would split the two.
     */
    public static final int ERROR_CODE_UNKNOWN = 0;
    public static final int ERROR_CODE_ACTIVITY_NOT_FOUND = 1;
    public static final int ERROR_CODE_FILE_NOT_FOUND = 2;
    public static final int ERROR_CODE_APP_ID_NOT_SET = 3;
    public static final int ERROR_CODE_NETWORK = 4;
    public static final int ERROR_CODE_USER_CLOSED = 5;

    /**
     * Private constructor blocks instantiation, and the class is abstract as well.
     */
    private MRGSCOPPAException() {

    }

    /**
     * Unknown error
     *
     * @return MRGSError
     */
    @NonNull
    public static MRGSError unknownError() {
        return new MRGSError(ERROR_CODE_UNKNOWN, "Unknown error");
    }

    /**
     * Activity is null
     *
     * @return MRGSError
     */
    @NonNull
    public static MRGSError activityNotFound() {
        return new MRGSError(ERROR_CODE_ACTIVITY_NOT_FOUND, "Activity is null");
    }

    /**
     * Failed to find specified file
     *
     * @param fileName txt file name
     * @return MRGSError
     */
    @NonNull
    public static MRGSError fileNotFound(String fileName) {
        return new MRGSError(ERROR_CODE_FILE_NOT_FOUND, "Failed to find specified file - " + fileName);
    }

    /**
     * Application id is not specified.
     *
     * @return MRGSError
     */
    @NonNull
    public static MRGSError appIdNotSet() {
        return new MRGSError(ERROR_CODE_APP_ID_NOT_SET, "AppId or AppSecret is not set");
    }

    /**
     * There is a network error
     *
     * @param message text message about the error
     * @return MRGSError
     */
    @NonNull
    public static MRGSError networkError(String message) {
        return new MRGSError(ERROR_CODE_NETWORK, message);
    }

    /**
     * User closed the window himself
     *
     * @return MRGSError
     */
    @NonNull
    public static MRGSError userClosed() {
        return new MRGSError(ERROR_CODE_USER_CLOSED, "User closed the COPPA dialog");
    }
}
