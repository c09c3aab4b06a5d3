/*
 * Models the profile answer: a status code, a message and a User with contact details, personal
 * data, counts and level, all as strings. User is static and Serializable, so it can travel alone
 * without the enclosing ProtocolMine, which is not Serializable.
 */
package com.cynodor.bean;

import java.io.Serializable;

/**
 * The answer to /v1/user/info: the signed-in user's profile and counts.
 */
public class ProtocolMine {
    private String code;
    private String msg;
    /** Read directly by MineFragment. */
    public User data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getData() {
        return data;
    }

    /** Passed to PersonalDataActivity as the "user" extra. */
    public static class User implements Serializable {
        private String phone;
        private String nick_name;
        private String head_little;
        private String name;
        private String sex;
        private String birthday;
        private String location;
        /**
         * trybean_number and energy_val are numbers sent as text; parse them before arithmetic,
         * and expect NumberFormatException on null or non-digit values.
         */
        private String trybean_number;
        private String energy_val;
        /**
         * level_name and level both come from the answer; nothing here keeps them in step.
         */
        private String level_name;
        private String level;
        /**
         * Collect and follow sizes are counts as text, for example "0", and need parsing before
         * any comparison by size.
         */
        private String collect_size;
        private String follow_size;

        public String getPhone() {
            return phone;
        }

        public String getNick_name() {
            return nick_name;
        }

        public String getHead_little() {
            return head_little;
        }

        public String getName() {
            return name;
        }

        public String getSex() {
            return sex;
        }

        public String getBirthday() {
            return birthday;
        }

        public String getLocation() {
            return location;
        }

        public String getTrybean_number() {
            return trybean_number;
        }

        public String getEnergy_val() {
            return energy_val;
        }

        public String getLevel_name() {
            return level_name;
        }

        public String getLevel() {
            return level;
        }

        public String getCollect_size() {
            return collect_size;
        }

        public String getFollow_size() {
            return follow_size;
        }
    }
}
