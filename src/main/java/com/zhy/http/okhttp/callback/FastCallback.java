/*
 * Turns an HTTP answer into a typed bean. parseNetworkResponse reads the body as a string and
 * hands it to the GsonSerializer, together with the type that beanType finds by reflection on the
 * concrete subclass. A null result from the serializer becomes a JsonParseException, so subclasses
 * never receive a null bean.
 */
package com.zhy.http.okhttp.callback;

import com.cynodor.network.GsonSerializer;
import com.google.gson.JsonParseException;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

/**
 * The app's own callback: parses the answer body into the bean the subclass asks for. That bean
 * type is the type argument ({@code new FastCallback<ProtocolX>(...)}), or, for a raw anonymous
 * subclass, the first parameter of the {@code (ProtocolX, int)} method it declares and forwards to.
 * A body that doesn't parse into the bean reaches onError.
 */
public abstract class FastCallback<T> extends Callback<T> {
    private final GsonSerializer serializer;

    public FastCallback(GsonSerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T parseNetworkResponse(Response response, int id) throws Exception {
        // An OkHttp response body can be consumed only once, so it is read here in full as text.
        String body = response.body().string();
        Object bean = serializer.transform(body, beanType());
        if (bean == null) {
            throw new JsonParseException("empty answer");
        }
        return (T) bean;
    }

    private Type beanType() {
        Type superType = getClass().getGenericSuperclass();
        // A typed subclass such as FastCallback<Foo> yields Foo directly from its generic
        // superclass.
        if (superType instanceof ParameterizedType) {
            return ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        // Raw use: onResponse(Object, int) casts and hands over to a typed (Bean, int) method.
        for (Method method : getClass().getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // Bridge methods and the (Object, int) override are skipped; the first other (X, int)
            // method found gives its first parameter type, in whatever order getDeclaredMethods
            // lists them.
            if (!method.isBridge() && params.length == 2 && params[1] == int.class
                    && params[0] != Object.class) {
                return method.getGenericParameterTypes()[0];
            }
        }
        throw new IllegalStateException(getClass().getName() + " names no bean type");
    }
}
