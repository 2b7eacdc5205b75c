package ru.pelraro.mrgservice.facebook.cloud;

import com.facebook.AccessToken;

import java.util.ArrayList;

import ru.pelraro.mrgservice.facebook.mobile.data.Token;

/**
 * Converts a Facebook access token into the internal Token, with expiry in epoch seconds and a
 * copied permission list.
 */
public class TokenUtils {
    public static Token from(AccessToken token) {
        return new Token(
                token.getToken(),
                token.getExpires().getTime() / 1000,
                new ArrayList<>(token.getPermissions()),
                null);
    }
}
