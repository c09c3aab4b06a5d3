/*
 * Models one page of win notices: Data holds WinAccount rows and a hasNextPage string. Each row
 * describes one opened draw by activity_id, name, open_win_time and win_total. img_little is a
 * list of image strings, and user_list holds nested User rows, each with nick_name and
 * head_little.
 */
package com.cynodor.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of win notices (/v1/activity/affiche/).
 */
public class ProtocolWinAccount {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<WinAccount> list;
        private String hasNextPage;

        public List<WinAccount> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public static class WinAccount {
            private String activity_id;
            private String name;
            /**
             * img_little here is a list, unlike the single string of the same name in other rows.
             */
            private List<String> img_little;
            private String open_win_time;
            private String win_total;
            /**
             * user_list is typed as ArrayList while list is a List; both stay null when absent.
             */
            private ArrayList<User> user_list;

            public String getOpen_win_time() {
                return open_win_time;
            }

            public String getWin_total() {
                return win_total;
            }

            public ArrayList<User> getUser_list() {
                return user_list;
            }

            public String getName() {
                return name;
            }

            public List<String> getImg_little() {
                return img_little;
            }

            public String getActivity_id() {
                return activity_id;
            }

            public static class User {
                private String nick_name;
                private String head_little;

                public String getHead_little() {
                    return head_little;
                }

                public String getNick_name() {
                    return nick_name;
                }
            }
        }
    }
}
