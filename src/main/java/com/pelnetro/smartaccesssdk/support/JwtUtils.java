/*
 * Reads the payload of JSON Web Tokens. verifyFormat checks the dot-separated shape, decodePayload
 * Base64url-decodes the middle part into JSON, and getClaim reads one field from it.
 */
package com.pelnetro.smartaccesssdk.support;

import android.util.Base64;

import org.json.JSONObject;

public class JwtUtils {

    public static String getClaim(String jwt, String claimName){
        try {
            JSONObject payload = decodePayload(jwt);
            if (!payload.isNull(claimName)) {
                // Non-string values come back through toString, so a numeric exp of 900 becomes
                // "900". A missing or JSON-null claim gives null.
                return payload.opt(claimName).toString();
            }

            return null;
        } catch (Exception e){
            // Every failure, including a null token, surfaces as this one exception.
            throw new IllegalArgumentException("invalid token");
        }
    }

    public static JSONObject decodePayload(String token){
        try {
            verifyFormat(token);
            String[] split = token.split("\\.");

            byte[] body = Base64.decode(split[1], Base64.URL_SAFE);
            String str = new String(body, "UTF-8"); // UTF-8 is the standard for JWT
            return new JSONObject(str);
        } catch (Exception e){
            throw new IllegalArgumentException(e );
        }
    }
    public static void verifyFormat(String token)  {
        // split drops trailing empty strings, so "a.b." gives two parts and is rejected.
        String[] split = token.split("\\.");
        if (split.length != 3) {
            throw new IllegalArgumentException("not a JSON Web Token");
        }

        for (String c : split) {
            // Will throw IllegalArgumentException if not valid Base64
            Base64.decode(c, Base64.URL_SAFE);
        }
    }
}
