package com.bridevan.sdk.v360;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data object of a 360 login reply.
 */
public class TokenInfo {
    private String accessToken;

    /**
     * Null when the data is not a JSON object.
     */
    public static TokenInfo parseJson(String data) {
        try {
            JSONObject json = new JSONObject(data);
            TokenInfo tokenInfo = new TokenInfo();
            // optString gives "" for a missing key, so a reply without a token still parses, but
            // isValid() is then false.
            tokenInfo.accessToken = json.optString("access_token");
            return tokenInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(accessToken);
    }

    public String getAccessToken() {
        return accessToken;
    }
}
