/*
 * Flattens the request params into string members, adds a timestamp in seconds, and appends a sign
 * over all the members. The body keeps insertion order while the signature sorts by key, so the
 * order in which params were added doesn't change the sign.
 */
package com.cynodor.request;

import android.content.Context;

import com.cynodor.crypto.PasswordHasher;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the signed text/plain body of every API request.
 */
public class RequestSigner {
    private static final String APP_KEY = "cynodor-app-key";

    /**
     * Returns a JSON object holding each param as a string (null values are left out), plus
     * "timestamp" (seconds) and "sign", which is signature() over all the other members.
     */
    public static String sign(Context context, Map<String, ?> params) {
        Map<String, String> body = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                body.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        body.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // sign is added after the timestamp, so the timestamp is covered by the hash; a param
        // already named "timestamp" or "sign" is overwritten.
        body.put("sign", signature(body));
        // With HTML escaping off, characters such as '=' and '&' are written as they are instead
        // of as Unicode escapes.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(body);
    }

    /**
     * Lowercase hex SHA-256 (PasswordHasher's digest) of "k1=v1&k2=v2...&key=APP_KEY", the members
     * sorted by key. The API server replacement calls it with a body's members minus "sign" to
     * check that body.
     */
    public static String signature(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Values are appended raw, so {b=2, a=1} becomes "a=1&b=2&" followed by the key
            // member.
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append("key=").append(APP_KEY);
        return PasswordHasher.hash(text.toString());
    }
}
