/*
 * A plain mutable holder of three string fields filled by setters; count and status are read back,
 * while type is only set.
 */
package com.cynodor.bean;

/**
 * One stored message count (a row of the local message_count table): type, unread count and
 * whether that type's messages are received.
 */
public class MessageBean {
    private String type;
    /**
     * The unread count is kept as a string, not a number.
     */
    private String count;
    private String status;

    public void setType(String type) {
        this.type = type;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
