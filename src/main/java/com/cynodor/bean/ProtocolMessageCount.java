/*
 * Holds the status code, a message and a list of per-type pairs, each a type and an unread count,
 * both as strings.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The answer to /v1/message/num/: the unread count of each message type.
 */
public class ProtocolMessageCount {
    private String code;
    private String msg;
    private List<Data> data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String type;
        /**
         * Parse count before adding: "2" plus "3" as strings joins to "23", not 5.
         */
        private String count;

        public String getType() {
            return type;
        }

        public String getCount() {
            return count;
        }
    }
}
