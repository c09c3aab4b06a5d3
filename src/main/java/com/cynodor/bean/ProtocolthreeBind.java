/*
 * Holds the parsed answer of a phone-binding request: code, message and a Data block with the
 * account id, phone number and area code. Like the other beans it has getters only.
 */
package com.cynodor.bean;

/**
 * The answer to binding a phone to a third-party account (/v1/bind/phone/): the account that now
 * holds the phone.
 */
public class ProtocolthreeBind {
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
        private String phone;
        private String area_code;

        public String getId() {
            return id;
        }

        public String getPhone() {
            return phone;
        }

        public String getArea_code() {
            return area_code;
        }
    }
}
