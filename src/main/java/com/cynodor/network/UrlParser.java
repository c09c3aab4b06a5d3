/*
 * Accepts only text that begins with the given prefix, normally PREFIX. It returns all of the
 * text's query parameters as a map, where callers look up KEY_ACTIVITY_ID, KEY_SHOP_ID or
 * KEY_EXPERIENCE_ID.
 */
package com.cynodor.network;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the ids out of the app's own links (scanned QR codes, links inside its web pages), e.g.
 * https://api.shop.example/v1/h5/share/?activity_id=12.
 */
public class UrlParser {
    public static final String PREFIX = "https://api.shop.example/";
    public static final String KEY_ACTIVITY_ID = "activity_id";
    public static final String KEY_SHOP_ID = "shop_id";
    public static final String KEY_EXPERIENCE_ID = "experience_id";

    /** The query parameters of text when it starts with prefix, otherwise an empty map. */
    public static Map<String, String> parse(String prefix, String text) {
        Map<String, String> result = new HashMap<>();
        // A null text, or text not starting with the prefix, yields an empty map rather than null,
        // so callers can call get directly.
        if (text != null && text.startsWith(prefix)) {
            Uri uri = Uri.parse(text);
            for (String name : uri.getQueryParameterNames()) {
                // For a repeated name, getQueryParameter returns its first value.
                result.put(name, uri.getQueryParameter(name));
            }
        }
        return result;
    }
}
