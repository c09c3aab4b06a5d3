// Stands in for RequestCall of the okhttputils library: sends a built request on the shared client.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    // No caller sets a request id, so every callback gets 0.
    private static final int ID = 0;

    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    /**
     * Sends the request asynchronously; the callback's methods run on the main looper, except
     * parseNetworkResponse, which runs on the client's thread. A cancelled call reports nothing.
     */
    public <T> void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        // A null callback throws here; okhttputils accepts a null callback and then reports
        // nothing.
        callback.onBefore(request, ID);
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(main, call, e, callback);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliverError(main, call, new IOException("HTTP " + response.code()), callback);
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, ID);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // okhttputils does not drop a cancelled call silently; it reports the
                            // cancellation to onError.
                            if (call.isCanceled()) {
                                return;
                            }
                            callback.onResponse(result, ID);
                            callback.onAfter(ID);
                        }
                    });
                } catch (Exception e) {
                    deliverError(main, call, e, callback);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliverError(Handler main, final Call call, final Exception e, final Callback<?> callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (call.isCanceled()) {
                    return;
                }
                callback.onError(call, e, ID);
                callback.onAfter(ID);
            }
        });
    }
}
