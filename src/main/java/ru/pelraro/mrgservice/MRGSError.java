/*
 * Carries an error's domain, code and text. It is written to and read from a Parcel through
 * CREATOR, so the field order in writeToParcel and in the Parcel constructor has to match.
 */
package ru.pelraro.mrgservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error with a domain, a code and a text; parcelable so it can travel in a Bundle.
 */
public class MRGSError implements Parcelable {

    /**
     * Domain given by the two-argument constructor.
     */
    public static final String MRGS_DOMAIN = "ru.pelraro.mrgservice";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    public MRGSError(String domain, int errorCode, String errorText) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    /**
     * Reads in the order writeToParcel wrote: domain, code, text.
     */
    protected MRGSError(Parcel in) {
        domain = in.readString();
        errorCode = in.readInt();
        errorText = in.readString();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    @Override
    public int describeContents() {
        // 0 because nothing here is a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires a public static CREATOR; Android uses it to rebuild errors and arrays of
     * them from a Parcel.
     */
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @Override
    public String toString() {
        return "MRGSError{" + domain + ", " + errorCode + ", " + errorText + '}';
    }
}
