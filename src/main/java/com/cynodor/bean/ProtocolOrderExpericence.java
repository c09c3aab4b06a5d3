/*
 * Models the experience voucher answer in three levels: code and msg at the top, the voucher's
 * code and image in Data, and the shop and activity it belongs to in two nested objects. A caller
 * walks getData(), then getShop_Info() or getActivity(). Each level stays null when the answer
 * omits it, so each step needs its own check.
 */
package com.cynodor.bean;

/**
 * The experience voucher of a won service (/v1/order/experience/): its code, its QR image and
 * what it is good for.
 */
public class ProtocolOrderExpericence {
    private String code;
    private String msg;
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

    public static class Data {
        private String experience_code;
        /** The QR image of experience_code, which the shop scans. */
        private String img;
        private Shop_info shop_info;
        private Activity activity;

        public String getExperience_code() {
            return experience_code;
        }

        public String getImg() {
            return img;
        }

        /**
         * The getter's name has a capital I, unlike the field shop_info and the Shop_info type, so
         * callers must use this exact spelling.
         */
        public Shop_info getShop_Info() {
            return shop_info;
        }

        public Activity getActivity() {
            return activity;
        }

        public static class Shop_info {
            private String id;
            private String shop_name;

            public String getId() {
                return id;
            }

            public String getShop_name() {
                return shop_name;
            }
        }

        public static class Activity {
            private String id;
            private String name;
            private String img_little;
            private String price;
            /**
             * price and valid_endtime stay as the answer's text; nothing here parses them, so any
             * number or date work falls to the caller.
             */
            private String valid_endtime;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getImg_little() {
                return img_little;
            }

            public String getPrice() {
                return price;
            }

            public String getValid_endtime() {
                return valid_endtime;
            }
        }
    }
}
