/*
 * Models one page of participation records: Data holds a list of Recored rows and a hasNextPage
 * string. Each row carries nick_name, head_little, address and ip, the take_no and create_time of
 * the entry, and is_win.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * A page of a draw's participation records (/v1/activity/part/record/).
 */
public class ProtocolRecored {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Recored> list;
        /**
         * Text, not a boolean; compare its value as a string.
         */
        private String hasNextPage;

        public List<Recored> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public static class Recored {
            private String nick_name;
            private String address;
            private String ip;
            private String take_no;
            private String create_time;
            private String head_little;
            /**
             * is_win is a string like every other field here, so a caller checks its text; a
             * missing key leaves it null.
             */
            private String is_win;

            public String getNick_name() {
                return nick_name;
            }

            public String getAddress() {
                return address;
            }

            public String getIp() {
                return ip;
            }

            public String getTake_no() {
                return take_no;
            }

            public String getCreate_time() {
                return create_time;
            }

            public String getHead_little() {
                return head_little;
            }

            public String getIs_win() {
                return is_win;
            }
        }
    }
}
