// Stands in for the request builder base of the okhttputils library (com.zhy.http.okhttp.builder).
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.HttpUrl;
import okhttp3.Request;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Object tag;

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public abstract RequestCall build();

    /**
     * A request builder for the url and tag. When the system property api.base is set
     * (e.g. http://127.0.0.1:8089), its scheme, host and port replace the url's; path and query stay.
     */
    protected Request.Builder newRequest() {
        HttpUrl target = HttpUrl.get(url);
        String apiBase = System.getProperty("api.base");
        // okhttputils has no such override; its requests always go to the url exactly as given.
        if (apiBase != null && !apiBase.isEmpty()) {
            HttpUrl base = HttpUrl.get(apiBase);
            target = target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        }
        return new Request.Builder().url(target).tag(tag);
    }
}
