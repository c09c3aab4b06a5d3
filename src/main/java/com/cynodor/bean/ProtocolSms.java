/*
 * Holds the code and msg returned when a verification code is requested.
 */
package com.cynodor.bean;

/**
 * The answer to a verification code request (/v1/verification/code/).
 */
public class ProtocolSms {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
