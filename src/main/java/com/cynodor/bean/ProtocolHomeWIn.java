/*
 * Models the latest-winner answer: a status code and a list of Win entries, each naming a draw,
 * its small images, its win total as a string and a list of winners' nick names. Win and User_list
 * are non-static inner classes, so each instance keeps a reference to the one enclosing it.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * Latest winners on the home page
 */
public class ProtocolHomeWIn {
    private String code;
    private List<Win> data;

    public String getCode() {
        return code;
    }

    public List<Win> getData() {
        return data;
    }

    public class Win {
        private String activity_id;
        private String name;
        private List<String> img_little;
        private String win_total;
        private List<User_list> user_list;

        public String getActivity_id() {
            return activity_id;
        }

        public String getName() {
            return name;
        }

        public List<String> getImg_little() {
            return img_little;
        }

        public String getWin_total() {
            return win_total;
        }

        public List<User_list> getUser_list() {
            return user_list;
        }

        public class User_list {
            private String nick_name;

            public String getNick_name() {
                return nick_name;
            }
        }
    }
}
