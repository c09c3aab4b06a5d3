/*
 * Uses Gson to read and write beans and maps, and fastjson to read a JSON object back into a map.
 */
package com.cynodor.request.json;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Map;

/**
 * JSON kept in the prefs: cached answers and small maps.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    /** The bean in json (read by fields, as the answers are); null for empty or unreadable text. */
    public static <T> T parse(String json, Class<T> type) {
        try {
            // Malformed text raises JsonSyntaxException, a subclass of JsonParseException, so it
            // lands in the catch.
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** The map as JSON; bean values are written by their fields. */
    public static String toJson(Map<String, Object> map) {
        return GSON.toJson(map);
    }

    /** A mutable map of the JSON object; whole numbers come back as Integer. */
    public static Map<String, Object> toMap(String json) {
        // fastjson's JSONObject implements Map<String, Object>, so it is returned as it is.
        return JSON.parseObject(json);
    }
}
