/*
 * Exposes code and msg as text; no data object is read from this answer.
 */
package com.cynodor.bean;

/**
 * The answer to /v1/user/save/: only its result.
 */
public class ProtocolUpdate_info {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
