// Stands in for GTTransmitMessage of the getui push SDK: a transparent message, whose payload
// bytes are the app's own.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
