/*
 * Models one page of invited users: a status code, a message and a data block with the rows, each
 * a nick name, small avatar and creation time, plus a hasNextPage flag.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The answer to /v1/invite/list/: one page of the users who registered with my invite code.
 */
public class ProtocolInvateList {
    private String code;
    private String msg;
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
         * Kept as text rather than a boolean; a missing key leaves it null, so call equals on the
         * literal rather than on this value.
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
            private String create_time;

            public String getNick_name() {
                return nick_name;
            }

            public String getHead_little() {
                return head_little;
            }

            public String getCreate_time() {
                return create_time;
            }
        }
    }
}
