/*
 * Models the answer for one experience voucher: a status code, a message and a data block with
 * four parts, namely the shop, the winner, the user who verified it and the draw with its price,
 * period and validity window. Every class is static and Serializable, so the whole tree can be
 * written out without an enclosing instance. Any field added to it must also be serializable, or
 * writing the object fails with NotSerializableException.
 */
package com.cynodor.bean;

import java.io.Serializable;

/**
 * An experience voucher read from its QR code (/v1/experience/info/).
 */
public class ProtocolExperience implements Serializable {
    private String code;
    private String msg;
    /**
     * May be null, in which case only code and msg are available to read.
     */
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private Shop_info shop_info;
        private Win_user win_user;
        private Verify_user verify_user;
        private Activity activity;

        public Shop_info getShop_info() {
            return shop_info;
        }

        public Win_user getWin_user() {
            return win_user;
        }

        public Verify_user getVerify_user() {
            return verify_user;
        }

        public Activity getActivity() {
            return activity;
        }

        public static class Shop_info implements Serializable {
            private String shop_name;

            public String getShop_name() {
                return shop_name;
            }
        }

        public static class Win_user implements Serializable {
            private String nick_name;

            public String getNick_name() {
                return nick_name;
            }
        }

        public static class Verify_user implements Serializable {
            private String nick_name;

            public String getNick_name() {
                return nick_name;
            }
        }

        public static class Activity implements Serializable {
            private String name;
            private String img_little;
            private String price;
            private String period_number;
            /**
             * The validity bounds stay raw strings; comparing them with a clock needs parsing, and
             * no format is fixed here.
             */
            private String valid_starttime;
            private String valid_endtime;

            public String getName() {
                return name;
            }

            public String getImg_little() {
                return img_little;
            }

            public String getPrice() {
                return price;
            }

            public String getPeriod_number() {
                return period_number;
            }

            public String getValid_starttime() {
                return valid_starttime;
            }

            public String getValid_endtime() {
                return valid_endtime;
            }
        }
    }
}
