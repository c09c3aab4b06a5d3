/*
 * Holds the parsed answer of a shipment-tracking request: a code and message, then a Data block
 * with the carrier name, waybill number, state and the route's steps as recored entries. The class
 * has no setters, and its fields are read only through the getters.
 */
package com.cynodor.bean;

import java.util.ArrayList;

/**
 * The tracking of a shipped prize (/v1/order/express/): carrier, waybill number, state 0-7 and
 * the steps of its route.
 */
public class Protocollogist {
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
        private String express_name;
        private String express_no;
        private String state;
        /**
         * Stays null unless the response fills it, so callers check it before iterating; the steps
         * keep the order the response lists them in.
         */
        private ArrayList<recored> list;

        public String getExpress_name() {
            return express_name;
        }

        public String getExpress_no() {
            return express_no;
        }

        public String getState() {
            return state;
        }

        public ArrayList<recored> getList() {
            return list;
        }
    }

    /** One step of the route. */
    public static class recored {
        /**
         * context is the step's text and time its timestamp, both kept as the strings received.
         */
        private String context;
        private String time;

        public String getContext() {
            return context;
        }

        public String getTime() {
            return time;
        }
    }
}
