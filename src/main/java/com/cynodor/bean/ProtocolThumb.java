/*
 * Models one page of users who liked a show: Data holds User rows, each with nick_name,
 * head_little and laud_time as text, plus a hasNextPage string.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * A page of users who liked a show (/v1/show/laud/list/).
 */
public class ProtocolThumb {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<User> list;
        /**
         * A string rather than a boolean, so callers compare its text; it is null if the answer
         * omits it.
         */
        private String hasNextPage;

        public List<User> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public static class User {
            private String nick_name;
            private String head_little;
            private String laud_time;

            public String getNick_name() {
                return nick_name;
            }

            public String getHead_little() {
                return head_little;
            }

            public String getLaud_time() {
                return laud_time;
            }
        }
    }
}
