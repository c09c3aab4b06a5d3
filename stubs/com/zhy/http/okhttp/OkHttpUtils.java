// Stands in for OkHttpUtils of the okhttputils library (com.zhy.http.okhttp), over the real okhttp.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static volatile OkHttpUtils instance;
    private final OkHttpClient client;

    private OkHttpUtils(OkHttpClient client) {
        this.client = client;
    }

    /** Makes every later request run on the given client. */
    public static void initClient(OkHttpClient client) {
        // Every call replaces the instance, even one already built, unlike okhttputils, whose
        // initClient keeps an existing instance and returns it.
        instance = new OkHttpUtils(client);
    }

    public static OkHttpUtils getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils(new OkHttpClient());
                }
            }
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    /** A GET of the url. */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** A form post: params and files. */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** A post whose body is one string of a given media type. */
    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    /** Cancels the queued and running calls whose request carries this tag. */
    public void cancelTag(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
