/*
 * Models the login answer: a status code, a message and a User block that splits into the profile
 * and the token info. All nested classes are static, so they can be built without an outer
 * instance. The profile holds id, phone, name, three avatar sizes, status and area code as
 * strings; the token block holds only the token string.
 */
package com.cynodor.bean;

/**
 * The answer to a login (/v1/login/, /v1/third/login/) and to a registration: the profile and the
 * session token.
 */
public class ProtocolLogin {
    private String code;
    private String msg;
    private User data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getData() {
        return data;
    }

    public static class User {
        private UserInfo user_info;
        /**
         * token_info may be null when the answer has none; getToken_info().getToken() then throws
         * NullPointerException, so check the block first.
         */
        private TokenInfo token_info;

        public UserInfo getUser_info() {
            return user_info;
        }

        public TokenInfo getToken_info() {
            return token_info;
        }

        public static class UserInfo {
            private String id;
            private String phone;
            private String nick_name;
            private String head_large;
            private String head_middling;
            private String head_little;
            private String status;
            private String area_code;

            public String getId() {
                return id;
            }

            public String getPhone() {
                return phone;
            }

            public String getNick_name() {
                return nick_name;
            }

            public String getHead_large() {
                return head_large;
            }

            public String getHead_middling() {
                return head_middling;
            }

            public String getHead_little() {
                return head_little;
            }

            public String getStatus() {
                return status;
            }

            public String getArea_code() {
                return area_code;
            }
        }

        public static class TokenInfo {
            private String token;

            public String getToken() {
                return token;
            }
        }
    }
}
