/*
 * Models one page of won orders: Data holds WinOrder rows and a hasNextPage string. Each WinOrder
 * carries the prize's ids, name, image, price, category and range, plus delivery fields such as
 * status, express_no and express_remark and experience fields such as experience_id and
 * is_experience_used, and a nested Shop_info. Three fields have setters, status, is_notify and
 * seleted, so the client can change a row in place; every other field keeps the value it was read
 * with.
 */
package com.cynodor.bean;

import java.util.ArrayList;

/**
 * A page of the user's won orders (/v1/user/win/); also read as the answer of /v1/order/recive/.
 */
public class ProtocolWinOrder {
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
        private ArrayList<WinOrder> list;
        /**
         * hasNextPage is text, so callers compare it as a string.
         */
        private String hasNextPage;

        public ArrayList<WinOrder> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        /** One won prize; category "0" goods sent by post, "1" a service used at the shop. */
        public static class WinOrder {
            /** Tapped in this list; kept on the device only. */
            private transient boolean seleted;
            private String id;
            private String activity_id;
            private String name;
            private String img_little;
            private String price;
            private String create_time;
            /**
             * category and the flags below are text, so tests such as category "0" are string
             * comparisons.
             */
            private String category;
            /**
             * range is a double and reads 0.0 when the answer omits it.
             */
            private double range;
            private String can_get;
            private String status;
            private String is_notify;
            private String express_no;
            private String express_remark;
            /**
             * These experience fields are all text and null when absent; nothing here checks them
             * against category.
             */
            private String experience_id;
            private String is_experience_used;
            private String can_use;
            private String is_experience;
            private String is_show_order;
            private String is_write;
            private Shop_info shop_info;

            /**
             * seleted is transient, so Java serialization skips it and a restored object has it
             * false.
             */
            public boolean isSeleted() {
                return seleted;
            }

            public void setSeleted(boolean seleted) {
                this.seleted = seleted;
            }

            public String getId() {
                return id;
            }

            public String getActivity_id() {
                return activity_id;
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

            public String getCreate_time() {
                return create_time;
            }

            public String getCategory() {
                return category;
            }

            public double getRange() {
                return range;
            }

            public String getCan_get() {
                return can_get;
            }

            public String getStatus() {
                return status;
            }

            /**
             * Replaces status with any given text, with no check, so the row keeps that value
             * until the page is read again.
             */
            public void setStatus(String status) {
                this.status = status;
            }

            public String getIs_notify() {
                return is_notify;
            }

            /**
             * Overwrites is_notify with the given text, unchecked.
             */
            public void setIs_notify(String is_notify) {
                this.is_notify = is_notify;
            }

            public String getExpress_no() {
                return express_no;
            }

            public String getExpress_remark() {
                return express_remark;
            }

            public String getExperience_id() {
                return experience_id;
            }

            public String getIs_experience_used() {
                return is_experience_used;
            }

            public String getCan_use() {
                return can_use;
            }

            public String getIs_experience() {
                return is_experience;
            }

            public String getIs_show_order() {
                return is_show_order;
            }

            public String getIs_write() {
                return is_write;
            }

            public Shop_info getShop_info() {
                return shop_info;
            }

            /**
             * Holds only an id and shop_name; the detail answer's Shop_info is a separate class
             * that adds telephone.
             */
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
        }
    }
}
