/*
 * Two static helpers: one picks the section letter a city goes under in an indexed list, the other
 * writes a located city and district to the log.
 */
package com.cynodor.network;

import com.cynodor.tools.LogUtil;

/**
 * The city list's index letters, and the log of where the phone was located.
 */
public class LocationReporter {

    /** The index letter of a city's pinyin, e.g. "beijing" gives "B"; anything not starting with a letter gives "#". */
    public static String getIndexLetter(String pinyin) {
        if (pinyin != null && pinyin.length() > 0) {
            char first = Character.toUpperCase(pinyin.charAt(0));
            // Upper-casing first lets "shanghai" and "Shanghai" share "S"; digits, Chinese
            // characters and punctuation fall outside A to Z and go under "#".
            if (first >= 'A' && first <= 'Z') {
                return String.valueOf(first);
            }
        }
        return "#";
    }

    /** Logs the city and district a location fix gave. */
    public static void setLocation(String city, String district) {
        LogUtil.logInfo("location", city + " " + district);
    }
}
