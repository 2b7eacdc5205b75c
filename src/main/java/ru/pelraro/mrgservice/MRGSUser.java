/*
 * Holds one social network profile as strings, all empty by default, plus the network it came
 * from. It travels between components as a Parcelable, so the Parcel constructor must read the
 * fields in the order writeToParcel writes them. toBundle turns it into the service's user info.
 * Setters replace fields and accept any value, including null.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * Профиль пользователя соцсети, не зависящий от сети.
 */
public class MRGSUser implements Parcelable {

    /**
     * Android rebuilds users from a Parcel with this, through the protected constructor.
     */
    public static final Creator<MRGSUser> CREATOR = new Creator<MRGSUser>() {
        @Override
        public MRGSUser createFromParcel(Parcel in) {
            return new MRGSUser(in);
        }

        @Override
        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };

    /**
     * Written to a parcel as its int value and read back through fromInt.
     */
    private final MRGSAuthenticationNetwork socialId;
    /**
     * Fields start as "", so an unset field reaches toBundle and the parcel as an empty string,
     * not null.
     */
    private String userId = "";
    private String nick = "";
    private String fullName = "";
    private String firstName = "";
    private String lastName = "";
    private String middleName = "";
    private String birthDate = "";
    private String gender = "";
    private String avatarUrl = "";
    private String location = "";

    public MRGSUser(MRGSAuthenticationNetwork socialId) {
        this.socialId = socialId;
    }

    protected MRGSUser(Parcel in) {
        // The read order must match writeToParcel exactly: the int network first, then the ten
        // strings. Swapping two lines would silently swap those fields.
        socialId = MRGSAuthenticationNetwork.fromInt(in.readInt());
        userId = in.readString();
        nick = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        middleName = in.readString();
        birthDate = in.readString();
        gender = in.readString();
        avatarUrl = in.readString();
        location = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Needs a non-null socialId, since its int value is written first.
        dest.writeInt(socialId.getValue());
        dest.writeString(userId);
        dest.writeString(nick);
        dest.writeString(fullName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(birthDate);
        dest.writeString(gender);
        dest.writeString(avatarUrl);
        dest.writeString(location);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    public void setId(String userId) {
        this.userId = userId;
    }

    /**
     * All five name fields are replaced at once; pass the current values to keep any of them.
     */
    public void setName(String nick, String fullName, String firstName, String lastName, String middleName) {
        this.nick = nick;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setAvatar(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String userId() {
        return userId;
    }

    public String nick() {
        return nick;
    }

    public String fullName() {
        return fullName;
    }

    public String firstName() {
        return firstName;
    }

    public String lastName() {
        return lastName;
    }

    public String middleName() {
        return middleName;
    }

    public String birthDate() {
        return birthDate;
    }

    public String gender() {
        return gender;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * The profile as the service's user info: the given network name plus every field.
     */
    public Bundle toBundle(String networkName) {
        Bundle bundle = new Bundle();
        // The network name comes from the argument, not from socialId, so the caller chooses it.
        bundle.putString("socialId", networkName);
        bundle.putString("userId", userId);
        bundle.putString("nick", nick);
        // Key names differ from field names here: fullName goes out as "name" and avatarUrl as
        // "avatar".
        bundle.putString("name", fullName);
        bundle.putString("firstName", firstName);
        bundle.putString("lastName", lastName);
        bundle.putString("middleName", middleName);
        bundle.putString("birthDate", birthDate);
        bundle.putString("gender", gender);
        bundle.putString("avatar", avatarUrl);
        bundle.putString("location", location);
        return bundle;
    }

    @Override
    public String toString() {
        // Lists socialId and every string field, for logs.
        return "MRGSUser{" +
                "socialId=" + socialId +
                ", userId='" + userId + '\'' +
                ", nick='" + nick + '\'' +
                ", fullName='" + fullName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", birthDate='" + birthDate + '\'' +
                ", gender='" + gender + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", location='" + location + '\'' +
                '}';
    }
}
