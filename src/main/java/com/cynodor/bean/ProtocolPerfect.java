/*
 * Keeps just the result code of the profile save; no message is read.
 */
package com.cynodor.bean;

/**
 * The answer to saving the nickname and avatar of a new account (/v1/user/profile/save/).
 */
public class ProtocolPerfect {
    private String code;

    public String getCode() {
        return code;
    }
}
