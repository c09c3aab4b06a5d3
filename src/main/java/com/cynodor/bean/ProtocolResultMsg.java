/*
 * Serves any answer whose only content is code and msg, with no data object to read.
 */
package com.cynodor.bean;

/**
 * An answer that carries only its result: {"code":"0","msg":"..."}.
 */
public class ProtocolResultMsg {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
