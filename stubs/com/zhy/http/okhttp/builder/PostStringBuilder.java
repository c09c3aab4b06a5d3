// Stands in for PostStringBuilder of the okhttputils library: a post whose body is one string.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        // A null mediaType sends the body with no content type here, whereas okhttputils falls
        // back to text/plain in UTF-8.
        return new RequestCall(newRequest().post(RequestBody.create(mediaType, content)).build());
    }
}
