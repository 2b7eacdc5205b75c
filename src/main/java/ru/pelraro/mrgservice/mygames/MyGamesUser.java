package ru.pelraro.mrgservice.mygames;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * This object describes user that authorized in MyGames account.
 * <p>
 * In some cases data will be empty depending on whether the user allowed to receive this data.
 */
public class MyGamesUser {
    private static final String BIRTHDAY_KEY = "birthday";
    private static final String LAST_NAME_KEY = "last_name";
    private static final String FIRST_NAME_KEY = "first_name";
    private static final String NICKNAME_KEY = "nickname";
    private static final String GENDER_KEY = "gender";
    private static final String USER_ID_KEY = "user_id";
    private static final String PROFILE_FIELDS_KEY = "profile_fields";

    private String id = "";
    private String nickname = "";
    private String firstName = "";
    private String lastName = "";
    private String fullName = "";
    private String birthday = "";
    private String gender = "";

    private MyGamesUser() {

    }

    /**
     * A null map gives a user with all fields empty. Profile fields are read only when the nested
     * map is non-empty.
     */
    public static MyGamesUser from(MRGSMap myGamesUser) {
        MyGamesUser result = new MyGamesUser();
        if (myGamesUser != null) {
            result.id = String.valueOf(myGamesUser.get(USER_ID_KEY, ""));
            MRGSMap profileFields = myGamesUser.get(PROFILE_FIELDS_KEY, new MRGSMap());
            if (!profileFields.isEmpty()) {
                result.nickname = profileFields.get(NICKNAME_KEY, "");
                result.firstName = profileFields.get(FIRST_NAME_KEY, "");
                result.lastName = profileFields.get(LAST_NAME_KEY, "");
                // Full name is set only when both first and last names are present; otherwise it
                // stays "".
                if (MRGSStringUtils.isNotEmpty(result.firstName) && MRGSStringUtils.isNotEmpty(result.lastName)) {
                    result.fullName = result.firstName + " " + result.lastName;
                }
                result.birthday = profileFields.get(BIRTHDAY_KEY, "");
                result.gender = profileFields.get(GENDER_KEY, "");
                // "m" maps to "male", "u" to "unknown" and "f" to "female"; any other value,
                // including an empty one, is kept as given.
                if (result.gender.equals("m")) {
                    result.gender = "male";
                } else if (result.gender.equals("u")) {
                    result.gender = "unknown";
                } else if (result.gender.equals("f")) {
                    result.gender = "female";
                }
            }
        }
        return result;
    }

    /**
     * User id in MyGames.
     */
    public String getId() {
        return id;
    }

    /**
     * User nickname in MyGames.
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * Returns user first name.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Returns user last name.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Returns user first and last name.
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Returns user birthday in string format.
     */
    public String getBirthday() {
        return birthday;
    }

    /**
     * Returns user gender.
     */
    public String getGender() {
        return gender;
    }
}
