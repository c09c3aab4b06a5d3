/*
 * A read-only list of bindings, each a platform code and an id, with the result code beside it.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The third-party accounts bound to the user (/v1/bind/third/list/).
 */
public class ProtocolBindThirdList {
    private String code;
    private List<Data> data;

    public String getCode() {
        return code;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        /** "1" WeChat, "2" QQ, "0" Weibo. */
        private String platform;
        /**
         * The binding's own id, kept apart from its platform code.
         */
        private String id;

        public String getPlatform() {
            return platform;
        }

        public String getId() {
            return id;
        }
    }
}
