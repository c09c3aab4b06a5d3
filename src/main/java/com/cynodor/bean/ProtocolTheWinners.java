/*
 * Models one page of a draw's winners: Data holds TheWinners rows and a hasNextPage string. Each
 * row has nick_name, head_little, address, ip, take_no and take_time, matching the rows in
 * ProtocolRecored but with take_time instead of create_time and no is_win.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * A page of a draw's winners (/v1/win/user/).
 */
public class ProtocolTheWinners {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<TheWinners> list;
        private String hasNextPage;

        public List<TheWinners> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public static class TheWinners {
            private String nick_name;
            private String address;
            private String ip;
            private String take_no;
            /**
             * take_time is the answer's text; nothing here parses or formats it.
             */
            private String take_time;
            private String head_little;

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

            public String getTake_time() {
                return take_time;
            }

            public String getHead_little() {
                return head_little;
            }
        }
    }
}
