/*
 * Holds the status code and a data block with the invite code, the number of users who joined, an
 * icon and an invite url, all as strings.
 */
package com.cynodor.bean;

/**
 * The answer to /v1/user/invite/: the user's invite code, how many joined with it, and what a
 * share of the invite shows.
 */
public class ProtocolInvate {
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
        private String invite_code;
        /**
         * A count as text; parse it before doing any arithmetic with it.
         */
        private String invite_num;
        private String cynodor_icon;
        private String invite_url;

        public String getInvite_code() {
            return invite_code;
        }

        public String getInvite_num() {
            return invite_num;
        }

        public String getCynodor_icon() {
            return cynodor_icon;
        }

        public String getInvite_url() {
            return invite_url;
        }
    }
}
