/*
 * Models a user whose MRGSUser network is fixed to MRGSAuthenticationNetworkFacebook;
 * fromGraphUser creates a new instance and runs the given text through MRGSJson.mapWithString.
 */
package ru.pelraro.mrgservice.facebook.mobile.data;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

public class FacebookUser extends MRGSUser {

    public FacebookUser() {
        super(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);
    }

    static FacebookUser fromGraphUser(String userString) {
        FacebookUser user = new FacebookUser();
        MRGSJson.mapWithString(userString);

        return user;
    }

}
