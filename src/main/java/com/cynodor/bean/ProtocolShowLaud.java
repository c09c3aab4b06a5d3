/*
 * Holds only the code and msg returned for a like or unlike request.
 */
package com.cynodor.bean;

/**
 * The answer to liking or unliking a show (/v1/show/laud/).
 */
public class ProtocolShowLaud {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
