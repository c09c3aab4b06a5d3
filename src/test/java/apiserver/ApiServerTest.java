package apiserver;

import com.cynodor.crypto.PasswordHasher;
import com.cynodor.request.RequestSigner;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The API server replacement's rules that the app's jobs rest on. */
public class ApiServerTest {
    private ApiServer server;

    @Before
    public void setUp() throws IOException {
        server = new ApiServer();
        server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject post(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(ApiServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Posts the params signed as the app signs them. */
    private JsonObject call(String path, Object... keyValues) throws IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return post(path, RequestSigner.sign(null, params));
    }

    private String login(String phone) throws IOException {
        JsonObject answer = call("/v1/login/", "code", "+86", "phone", phone, "password", PasswordHasher.hash("abc12345"));
        assertEquals("0", answer.get("code").getAsString());
        return answer.getAsJsonObject("data").getAsJsonObject("token_info").get("token").getAsString();
    }

    @Test
    public void aBodyWithAWrongSignatureIsRefused() throws IOException {
        String body = RequestSigner.sign(null, Collections.singletonMap("city_id", "4403"));
        assertEquals("0", post("/v1/recommend/activity/", body).get("code").getAsString());
        JsonObject answer = post("/v1/recommend/activity/", body.replace("4403", "4401"));
        assertEquals("10001", answer.get("code").getAsString());
    }

    @Test
    public void homeActivitiesArePagedByStart() throws IOException {
        for (int i = 0; i < 10; i++) {
            server.state().copyDraw("1", "copy" + i, "华为手机 Mate " + i);
        }
        JsonObject first = call("/v1/home/activity/", "city_id", "4403", "city_level", "2", "type", "0", "sort", "0", "start", 0)
                .getAsJsonObject("data");
        JsonArray firstList = first.getAsJsonArray("list");
        assertEquals(HomeRoutes.HOME_PAGE, firstList.size());
        assertEquals("true", first.get("hasNextPage").getAsString());
        JsonObject second = call("/v1/home/activity/", "city_id", "4403", "city_level", "2", "type", "0", "sort", "0",
                "start", firstList.size()).getAsJsonObject("data");
        assertEquals("false", second.get("hasNextPage").getAsString());
        Set<String> ids = new HashSet<>();
        for (JsonArray list : new JsonArray[]{firstList, second.getAsJsonArray("list")}) {
            for (int i = 0; i < list.size(); i++) {
                assertTrue(ids.add(list.get(i).getAsJsonObject().get("id").getAsString()));
            }
        }
        assertEquals(23, ids.size()); // every draw of the city, once
    }

    @Test
    public void aJoinTakesBeansAndAddsAParticipant() throws IOException {
        String token = login("13800000001");
        int participants = server.state().participants("2");
        int beans = server.state().beans("13800000001");
        // a draw that costs beans asks for the pay password first
        assertEquals("20045", call("/v1/activity/part/", "token", token, "activity_id", "2", "password", "")
                .get("code").getAsString());
        assertEquals("20046", call("/v1/activity/part/", "token", token, "activity_id", "2", "password", "654321")
                .get("code").getAsString());
        assertEquals("0", call("/v1/activity/part/", "token", token, "activity_id", "2", "password", "123456")
                .get("code").getAsString());
        assertEquals(participants + 1, server.state().participants("2"));
        assertEquals(beans - server.state().draw("2").trybean, server.state().beans("13800000001"));
        JsonObject info = call("/v1/activity/info/", "token", token, "activity_id", "2").getAsJsonObject("data");
        assertEquals("2", info.get("part_status").getAsString());
    }

    @Test
    public void aUserShortOfBeansGetsTheTooFewBeansCode() throws IOException {
        String token = login("13800000002");
        int participants = server.state().participants("2");
        assertEquals("20025", call("/v1/activity/part/", "token", token, "activity_id", "2", "password", "123456")
                .get("code").getAsString());
        assertEquals(participants, server.state().participants("2"));
        assertEquals(3, server.state().beans("13800000002"));
    }

    @Test
    public void registrationNeedsTheLastVerificationCode() throws IOException {
        assertEquals("0", call("/v1/verification/code/", "code", "+86", "phone", "13900000009", "type", "0")
                .get("code").getAsString());
        String code = server.lastVerificationCode("13900000009");
        assertNotNull(code);
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals("10008", call("/v1/register/", "code", "+86", "phone", "13900000009", "password",
                PasswordHasher.hash("pw123456"), "verification_code", wrong).get("code").getAsString());
        assertEquals("0", call("/v1/register/", "code", "+86", "phone", "13900000009", "password",
                PasswordHasher.hash("pw123456"), "verification_code", code).get("code").getAsString());
        assertEquals("0", call("/v1/login/", "code", "+86", "phone", "13900000009", "password",
                PasswordHasher.hash("pw123456")).get("code").getAsString());
    }
}
