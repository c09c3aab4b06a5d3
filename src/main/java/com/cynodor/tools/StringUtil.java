/*
 * Static string checks: emptiness, nickname byte length in GBK, and an http or https prefix.
 */
package com.cynodor.tools;

import java.io.UnsupportedEncodingException;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return (s == null || "".equals(s));
    }

    /**
     * 昵称长度验证
     *
     * @return true 不满足
     */
    public static boolean isNameLengthInvalid(String name) {
        int nickNameLength = 0;
        try {
            nickNameLength = name.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Valid lengths are 3 to 12 GBK bytes, with 2 bytes per Chinese character. Two letters
        // fail and two Chinese characters pass. If GBK is unsupported the length stays 0 and
        // fails.
        return (2 >= nickNameLength || nickNameLength > 12);
    }

    /**
     * 判断是否是Url地址
     */
    public static boolean isHttpUrl(String url) {
        return !isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
