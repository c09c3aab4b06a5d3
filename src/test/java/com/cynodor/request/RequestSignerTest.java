/*
 * Checks the JSON body that RequestSigner.sign builds from a parameter map. Values come back as
 * strings, null entries are left out, and a numeric timestamp is added. The "sign" member is a
 * 64-digit lowercase hex digest that RequestSigner.signature recomputes from the other members, so
 * it only matches the members it was made from.
 */
package com.cynodor.request;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestSignerTest {

    @Test
    public void bodyHoldsParamsAsStringsAndASignatureOverThem() {
        // As the list screens build it: token, an Integer offset, and a null that isn't sent.
        Map<String, Object> params = new HashMap<>();
        params.put("token", "t-1");
        params.put("start", 20);
        params.put("keyword", null);

        String body = RequestSigner.sign(RuntimeEnvironment.getApplication(), params);

        // The anonymous TypeToken subclass carries the generic Map<String, String> type to Gson.
        // Reading every member as a String is also what proves the Integer offset was sent as
        // "20".
        Map<String, String> members = new Gson().fromJson(body, new TypeToken<Map<String, String>>() {
        }.getType());
        assertEquals("t-1", members.get("token"));
        assertEquals("20", members.get("start"));
        assertFalse(members.containsKey("keyword"));
        assertTrue(members.get("timestamp").matches("\\d+"));

        // Removing "sign" leaves exactly the members it was computed over, timestamp included, so
        // signature(members) can be compared with it directly.
        String sign = members.remove("sign");
        assertTrue(sign.matches("[0-9a-f]{64}"));
        assertEquals(RequestSigner.signature(members), sign);

        // A changed member no longer matches the signature.
        members.put("start", "21");
        assertNotEquals(RequestSigner.signature(members), sign);
    }
}
