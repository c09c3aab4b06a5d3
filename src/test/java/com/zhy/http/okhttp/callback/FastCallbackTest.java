/*
 * Runs FastCallback against a local HTTP server on a free port. Each test posts a body built by
 * RequestSigner to a path that answers with fixed text, then polls until the callback stores its
 * result in the shared outcome slot. The cases are a typed callback that receives an Answer, a raw
 * callback whose onResponse casts to Answer and passes it on, and a non-JSON body that must reach
 * onError instead. Paused looper mode means main-thread callbacks run only when the test idles the
 * looper.
 */
package com.zhy.http.okhttp.callback;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.cynodor.network.GsonSerializer;
import com.cynodor.request.RequestSigner;
import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FastCallbackTest {

    /** An answer bean as the app's beans are: fields named as the JSON keys. */
    public static class Answer {
        /**
         * The assertions read code and msg straight from the fields, so they must keep the JSON
         * key names.
         */
        private String code;
        private String msg;
    }

    private HttpServer server;
    /**
     * This is a one-element array so the anonymous callbacks can write to it. null means no
     * outcome yet; a bean or an exception ends the wait.
     */
    private final Object[] outcome = new Object[1];

    @Before
    public void startServer() throws Exception {
        System.clearProperty("api.base");
        // Port 0 lets the server pick a free port, which post reads back through getAddress to
        // build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer("/ok/", "{\"code\":\"0\",\"msg\":\"done\"}");
        answer("/broken/", "<html>not json</html>");
        server.start();
        // A fresh OkHttpClient is installed into OkHttpUtils before each test, and the post helper
        // sends through it.
        OkHttpUtils.initClient(new OkHttpClient());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Registers a handler that answers every request under path with status 200 and the given body
     * in UTF-8, with the byte count sent as the content length.
     */
    private void answer(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Posts a signed body the way the screens do. */
    private void post(String path, Callback<?> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", "t-1");
        // The request is tagged with the test instance. Its body is whatever RequestSigner.sign
        // returns for the params, sent as plain text.
        OkHttpUtils.postString().tag(this)
                .url("http://127.0.0.1:" + server.getAddress().getPort() + path)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(RuntimeEnvironment.getApplication(), params))
                .build().execute(callback);
    }

    private Object awaitOutcome() throws InterruptedException {
        // Waits at most 250 rounds of 20 ms, about 5 seconds, idling the main looper each round so
        // posted callbacks can run. It returns null if nothing arrived.
        for (int i = 0; i < 250 && outcome[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    @Test
    public void typedCallbackGetsTheBean() throws Exception {
        post("/ok/", new FastCallback<Answer>(new GsonSerializer()) {
            @Override
            public void onResponse(Answer response, int id) {
                outcome[0] = response;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                outcome[0] = e;
            }
        });
        Answer answer = (Answer) awaitOutcome();
        assertEquals("0", answer.code);
        assertEquals("done", answer.msg);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void rawCallbackGetsTheBeanOfItsTypedMethod() throws Exception {
        post("/ok/", new FastCallback(new GsonSerializer()) {
            @Override
            public void onResponse(Object response, int id) {
                handleResponse((Answer) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                outcome[0] = e;
            }

            private void handleResponse(Answer response, int id) {
                outcome[0] = response;
            }
        });
        Answer answer = (Answer) awaitOutcome();
        assertEquals("0", answer.code);
    }

    @Test
    public void bodyThatIsNotTheBeanGoesToOnError() throws Exception {
        // response stays null unless onResponse runs, which lets the test tell a wrongly delivered
        // bean apart from an error.
        final Object[] response = new Object[1];
        post("/broken/", new FastCallback<Answer>(new GsonSerializer()) {
            @Override
            public void onResponse(Answer r, int id) {
                response[0] = r;
                outcome[0] = r;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                outcome[0] = e;
            }
        });
        assertNotNull(awaitOutcome());
        // assertNotNull alone would also pass if onResponse stored a bean, so the outcome's type
        // is checked too.
        assertEquals(true, outcome[0] instanceof Exception);
        assertNull(response[0]);
    }
}
