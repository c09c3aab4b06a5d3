/*
 * Turns a password into the lowercase hex SHA-256 of its UTF-8 bytes, always a 64-character
 * string; a null password throws at getBytes.
 */
package com.cynodor.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The form a password is sent in: login, registration and password changes hash it alike, so the
 * server compares hashes only.
 */
public class PasswordHasher {

    /** Lowercase hex SHA-256 of the UTF-8 password. */
    public static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0-255, and %02x pads it to two
                // digits, so 0x0a becomes "0a" and -1 becomes "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected; the
            // checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
