// Stands in for the Callback of the okhttputils library (com.zhy.http.okhttp.callback).
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Called on the main thread before the request is sent. */
    public void onBefore(Request request, int id) {
    }

    /** Called on the main thread after onResponse or onError. */
    public void onAfter(int id) {
    }

    /** Upload / download progress; not reported by this replacement. */
    public void inProgress(float progress, long total, int id) {
    }

    /** Runs on the client's thread: turns a successful answer into T. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
