/*
 * A read-only holder of a result code, a message and a nested static Data carrying a single id;
 * every field has only a getter.
 */
package com.cynodor.bean;

/**
 * The answer to binding a third-party account (/v1/bind/third/): the id of the new binding.
 */
public class ProtocolBind {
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
