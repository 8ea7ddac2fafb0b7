/*
 * Extracts the personid claim from a JSON Web Token. decoded splits the token and
 * base64url-decodes its payload, and getPersonIdFromToken parses the result as JSON.
 */
package com.elvomex.runnincity.Util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class JWTUtils {

    /**
     * Récupère id d'une persone à partir du jsonWebtoken
     * @param token
     * @return personId
     * @throws Exception
     */
    public static String getPersonIdFromToken(String token) throws Exception {
        String jsonString = decoded(token);
        JSONObject jsonObject = new JSONObject(jsonString);
        return jsonObject.getString("personid");
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        // URL_SAFE selects the base64url alphabet used by token segments.
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    public static String decoded(String JWTEncoded) throws Exception {
        try {
            // The header is segment 0 and the payload is segment 1. A token without a dot makes
            // split[1] throw ArrayIndexOutOfBoundsException, which is not caught here.
            String[] split = JWTEncoded.split("\\.");
            Log.d("JWT_DECODED", "Header: " + getJson(split[0]));
            Log.d("JWT_DECODED", "Body: " + getJson(split[1]));
            return getJson(split[1]);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }


}
