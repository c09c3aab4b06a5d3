/*
 * Checks that Crypto.encrypt and Crypto.decrypt, given the same key string, turn a password that
 * mixes ASCII and Chinese characters into a different stored form and back to the original, and
 * that null passes through both as null.
 */
package com.cynodor.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoTest {

    @Test
    public void storedPasswordRoundTrips() {
        // The key UserDao stores and reads the password with.
        String key = "PASSWORD_KEY_PLACEHOLDER";
        String stored = Crypto.encrypt("secret密码1", key);

        // The stored form must differ from the input, so an encrypt that returned its argument
        // unchanged would fail here.
        assertNotEquals("secret密码1", stored);
        assertEquals("secret密码1", Crypto.decrypt(stored, key));
        // A user without a password is stored and read back without one.
        assertNull(Crypto.encrypt(null, key));
        assertNull(Crypto.decrypt(null, key));
    }
}
