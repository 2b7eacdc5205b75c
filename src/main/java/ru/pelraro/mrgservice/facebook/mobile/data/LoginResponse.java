/*
 * Turns the redirect URL of a login dialog into either a Token or an MRGSError, and lets the
 * outcome travel between components as a Parcelable. The constructor parses the URL's parameters,
 * tags them with the login source, and builds a token only when the returned state matches the one
 * the caller sent. isError summarizes the outcome, while getError is filled only when the redirect
 * carried an explicit error.
 */
package ru.pelraro.mrgservice.facebook.mobile.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class LoginResponse implements Parcelable {

    private final boolean isError;
    private MRGSError error;
    private Token token;
    private long expires;

    public LoginResponse(String callbackUrl, String source, String state) {
        Bundle response = Utility.parseResponseUri(callbackUrl);
        response.putString(Token.SOURCE_KEY, source);
        String stateStr = response.getString("state");
        // A missing, empty or mismatched state leaves token null, so a redirect that was not
        // answering this request yields no token.
        if (!MRGSStringUtils.isEmpty(stateStr)
                && stateStr.equals(state)) {
            token = Token.fromBundle(response);
        }

        String error = response.getString("error");
        if (error == null) {
            // Without an explicit error the response still counts as failed when no token was
            // built or the token has no access token or has expired, as with a matching state but
            // no access_token.
            isError = token == null || !token.isValid();
        } else {
            isError = true;
            String description = response.getString("error_description", "unknown");
            // For example error=access_denied with no description gives the message
            // "access_denied: unknown".
            this.error = new MRGSError(MRGSAuthenticationModule.ERROR_API, error + ": " + description);
        }
    }

    protected LoginResponse(Parcel in) {
        // Fields are read in the same order writeToParcel writes them: flag byte, error, token,
        // expiry.
        isError = in.readByte() != 0;
        error = in.readParcelable(MRGSError.class.getClassLoader());
        token = in.readParcelable(Token.class.getClassLoader());
        expires = in.readLong();
    }

    public boolean isError() {
        return isError;
    }

    public Optional<MRGSError> getError() {
        return Optional.ofNullable(error);
    }

    public Token getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isError ? 1 : 0));
        dest.writeParcelable(error, flags);
        dest.writeParcelable(token, flags);
        dest.writeLong(expires);
    }
}
