/*
 * Encrypts and decrypts a string with AES-128 in CBC mode. keySpec hashes the key text with
 * SHA-256 and keeps the first 16 bytes as the key. encrypt puts a fresh random 16-byte IV in front
 * of the padded cipher text and Base64-encodes the whole. decrypt splits that layout apart again
 * with the same key text. Crypto errors are rethrown as unchecked exceptions.
 */
package com.cynodor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the password stored with the user: AES-128/CBC, the key taken from
 * SHA-256 of the given key text, a random IV put in front of the cipher text, Base64 overall.
 * Null stays null, since a user may have no password.
 */
public class Crypto {

    private static SecretKeySpec keySpec(String key) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Truncating the 32-byte digest to 16 bytes gives a 128-bit AES key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encrypt(String plain, String key) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            // A new IV on every call makes the same password encrypt to different text each time,
            // so values must be compared by decrypting them.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            // A 5-byte password pads to one 16-byte block, which gives 16 + 16 = 32 bytes and 44
            // Base64 characters.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String cipherText, String key) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(in, 0, 16));
            // The cipher text starts after the 16 IV bytes. A wrong key usually fails the padding
            // check and comes out as an IllegalStateException.
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
