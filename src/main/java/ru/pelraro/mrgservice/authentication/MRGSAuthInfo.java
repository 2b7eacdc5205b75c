/*
 * Holds one social-network authorization result: access token, token secret, expiration time,
 * network and granted scopes. It crosses Android component boundaries as a Parcelable, so the
 * parcel constructor and writeToParcel must keep the same field order. toBundle offers a smaller
 * export that carries only the token, the secret and the expiration.
 */
package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Данные об авторизации пользователя {@link MRGSUser }
 */
@SuppressWarnings("unused")
public class MRGSAuthInfo implements Parcelable {

    /**
     * Lets Android rebuild instances from a Parcel through the protected parcel constructor.
     */
    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };
    private final String mAccessToken;
    private final String mTokenSecret;
    private final long mExpirationDate;
    private final MRGSAuthenticationNetwork mSocialId;
    private final ArrayList<String> mGrantedScopes;

    /**
     * Scopes always start empty here and are filled later through setGrantedScopes.
     */
    public MRGSAuthInfo(MRGSAuthenticationNetwork socialId,
                        String accessToken,
                        String tokenSecret,
                        long expirationDate) {
        mSocialId = socialId;
        mAccessToken = accessToken;
        mTokenSecret = tokenSecret;
        mExpirationDate = expirationDate;
        mGrantedScopes = new ArrayList<>();
    }

    /**
     * Reads in exactly the order writeToParcel writes: string, string, long, int, string list. The
     * network is restored from the int that getValue produced.
     */
    protected MRGSAuthInfo(Parcel in) {
        mAccessToken = in.readString();
        mTokenSecret = in.readString();
        mExpirationDate = in.readLong();
        mSocialId = MRGSAuthenticationNetwork.fromInt(in.readInt());
        mGrantedScopes = in.createStringArrayList();
    }

    /**
     * Задает список пермишенов полученных пользователем.
     *
     * @param scopes Список пермишенов
     */
    public void setGrantedScopes(List<String> scopes) {
        // Replaces the whole list rather than appending. A null argument makes addAll throw
        // NullPointerException after the old scopes are already cleared.
        mGrantedScopes.clear();
        mGrantedScopes.addAll(scopes);
    }

    /**
     * Возвращает список пермишенов, полученных пользователем
     */
    public List<String> getGrantedScopes() {
        // Returns the internal list itself, so a caller's edits change this object and what it
        // writes to a parcel.
        return mGrantedScopes;
    }

    public MRGSAuthenticationNetwork socialId() {
        return mSocialId;
    }

    public String accessToken() {
        return mAccessToken;
    }

    @SuppressWarnings("unused")
    public String tokenSecret() {
        return mTokenSecret;
    }

    public long expirationDate() {
        return mExpirationDate;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeString(mTokenSecret);
        dest.writeLong(mExpirationDate);
        // A null network makes this line throw NullPointerException, so parcelling needs a
        // non-null socialId.
        dest.writeInt(mSocialId.getValue());
        dest.writeStringList(mGrantedScopes);
    }

    @Override
    public String toString() {
        return "MRGSAuthInfo{" +
                "mAccessToken='" + mAccessToken + '\'' +
                ", mTokenSecret='" + mTokenSecret + '\'' +
                ", mExpirationDate=" + mExpirationDate +
                ", mSocialId=" + mSocialId +
                ", mGrantedScopes=" + mGrantedScopes +
                '}';
    }

    /**
     * Writes only the keys accessToken, tokenSecret and expirationDate. The network and the scopes
     * are left out.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken());
        bundle.putString("tokenSecret", tokenSecret());
        bundle.putLong("expirationDate", expirationDate());
        return bundle;
    }
}
