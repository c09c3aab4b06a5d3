/*
 * Holds only the code and msg the server returns after a password change.
 */
package com.cynodor.bean;

/**
 * The answer to a password change (/v1/password/update/).
 */
public class ProtocolPassword {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
