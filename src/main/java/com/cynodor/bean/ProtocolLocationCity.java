/*
 * Holds the status code and a static Data with the located city's id, level and name, all as
 * strings.
 */
package com.cynodor.bean;

/**
 * The city of a located place (/v1/location/city/).
 */
public class ProtocolLocationCity {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String id;
        /**
         * Level is text; compare it as such.
         */
        private String level;
        private String name;

        public String getId() {
            return id;
        }

        public String getLevel() {
            return level;
        }

        public String getName() {
            return name;
        }
    }
}
