/*
 * An OkHttp interceptor that lets the request run first and then reads the response headers. A
 * logged-in user's token is replaced only when the server sends a different one. The change is
 * then written to the stored user through UserDao.
 */
package com.cynodor.network;

import android.content.Context;

import com.cynodor.account.UserDao;
import com.cynodor.view.DDApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Every request passes through here. When an answer carries a renewed session token in its
 * "token" header, the session and the stored user take it, so later requests send the new one.
 */
public class TokenRefreshInterceptor implements Interceptor {
    private final Context context;

    public TokenRefreshInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String token = response.header("token");
        // The application context is cast to DDApplication, which holds the session state.
        DDApplication app = (DDApplication) context.getApplicationContext();
        // Comparing with the current token skips the write when the server repeats it; a token
        // that arrives while logged out is ignored.
        if (token != null && app.isLoggedIn() && !token.equals(app.getToken())) {
            app.setToken(token);
            UserDao.updateUser(context, app);
        }
        return response;
    }
}
