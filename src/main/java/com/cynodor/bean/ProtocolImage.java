/*
 * Holds an upload answer: a status code, a message and the stored image URLs, in the order the
 * answer gives them.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The answer to an image upload (/v1/upload/image/): the URLs of the stored images.
 */
public class ProtocolImage {
    private String code;
    private String msg;
    private List<String> data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<String> getData() {
        return data;
    }
}
