/*
 * Holds one reusable Gson instance that turns a response string into whatever bean type the caller
 * passes.
 */
package com.cynodor.network;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Turns an answer body into its bean with Gson. Beans name their fields as the JSON keys, and
 * Gson also fills non-static inner bean classes.
 */
public class GsonSerializer {
    private final Gson gson = new Gson();

    /** Returns null for an empty body; throws a JsonParseException for text that isn't the bean's JSON. */
    public <T> T transform(String json, Type type) {
        // Taking a Type rather than a Class lets callers ask for generic types as well as plain
        // beans.
        return gson.fromJson(json, type);
    }
}
