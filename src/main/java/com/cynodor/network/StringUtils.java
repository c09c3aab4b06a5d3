/*
 * Trims surrounding whitespace and turns null into an empty string.
 */
package com.cynodor.network;

/**
 * Names as typed or as sent by the server.
 */
public class StringUtils {

    /** The text without surrounding blanks; null gives "". */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }
}
