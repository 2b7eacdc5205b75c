package ru.pelraro.mrgservice.coppa.internal.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The COPPA e-mail endpoints: send a parent's address, then check the tokens it gave.
 */
public interface CoppaApi {
    void createEmail(String email, Callback<JSONObject> callback);

    /**
     * The tokens are the ones createEmail answers gave, as kept in each Email.
     */
    void checkEmail(List<String> tokens, Callback<JSONArray> callback);
}
