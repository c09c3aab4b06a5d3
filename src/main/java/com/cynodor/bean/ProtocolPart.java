/*
 * Carries the result of a join or booking request: code and msg give the outcome, and data holds
 * the url plus growth_val and trybean_number, all as text.
 */
package com.cynodor.bean;

/**
 * The answer to joining or booking a draw (/v1/activity/part/, /v1/activity/schedule/).
 */
public class ProtocolPart {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /** The shop's page, for a scene draw joined away from the shop (code 20013). */
        private String url;
        /**
         * Both are kept as strings, so a caller must parse them before any arithmetic.
         */
        private String growth_val;
        private String trybean_number;

        public String getUrl() {
            return url;
        }

        public String getGrowth_val() {
            return growth_val;
        }

        public String getTrybean_number() {
            return trybean_number;
        }
    }
}
