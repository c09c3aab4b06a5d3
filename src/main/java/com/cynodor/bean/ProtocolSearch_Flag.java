/*
 * Holds the hot words as a list of Flag objects directly under data, each with one keyword string;
 * there is no wrapper object.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The hot search words (/v1/search/hot/).
 */
public class ProtocolSearch_Flag {
    private String code;
    private List<Flag> data;

    public String getCode() {
        return code;
    }

    public List<Flag> getData() {
        return data;
    }

    public static class Flag {
        private String keyword;

        public String getKeyword() {
            return keyword;
        }
    }
}
