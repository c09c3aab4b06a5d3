/*
 * Holds the code and msg of the address save answer plus a data object whose only value is an id
 * string; getData() stays null when the answer carries no data.
 */
package com.cynodor.bean;

/**
 * The answer to saving an address (/v1/user/address/save/).
 */
public class ProtocolNewAddress {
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
        private String id;

        public String getId() {
            return id;
        }
    }
}
