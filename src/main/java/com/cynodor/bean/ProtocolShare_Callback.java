/*
 * Carries the result of a share report: code and msg, plus growth_val and trybean_number in data,
 * both as text that callers must parse before arithmetic.
 */
package com.cynodor.bean;

/**
 * The reward for a share (/v1/share/callback/).
 */
public class ProtocolShare_Callback {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public static class Data {
        private String growth_val;
        private String trybean_number;

        public String getTrybean_number() {
            return trybean_number;
        }

        public String getGrowth_val() {
            return growth_val;
        }
    }
}
