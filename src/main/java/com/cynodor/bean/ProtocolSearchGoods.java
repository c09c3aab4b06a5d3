/*
 * Models a search result as two lists under Data: product_activity with Product rows for draws and
 * shop_list with Store rows for shops. Both row types mix fields read from the answer with a
 * seleted flag that only the client sets. Store's is_follow can also be overwritten by the client
 * after the answer is read.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The draws and shops found for a search word (/v1/search/keyword/).
 */
public class ProtocolSearchGoods {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Either list stays null when the answer omits it, so callers check each before use.
         */
        private List<Product> product_activity;
        private List<Store> shop_list;

        public List<Product> getProduct_activity() {
            return product_activity;
        }

        public List<Store> getShop_list() {
            return shop_list;
        }

        public static class Product {
            private String id;
            private String name;
            private String img_little;
            private String price;
            private String category;
            /**
             * range is the only numeric field and defaults to 0.0 when missing, which reads the
             * same as a real zero.
             */
            private double range;
            /**
             * visual_status, activity_status and win_status are kept as the answer's text; nothing
             * here maps them to states.
             */
            private String visual_status;
            private String activity_status;
            private String win_status;
            private String win_num;
            private String part_number;
            private String attend_number;
            private String start_time;
            /** Client only: the row was opened. */
            private boolean seleted;

            /**
             * seleted starts false on every new row and changes only through this setter, so every
             * row of a fresh result reads as not opened.
             */
            public void setSeleted(boolean seleted) {
                this.seleted = seleted;
            }

            public String getId() {
                return id;
            }

            public boolean isSeleted() {
                return seleted;
            }

            public String getPart_number() {
                return part_number;
            }

            public String getAttend_number() {
                return attend_number;
            }

            public String getImg_little() {
                return img_little;
            }

            public String getPrice() {
                return price;
            }

            public String getCategory() {
                return category;
            }

            public double getRange() {
                return range;
            }

            public String getActivity_status() {
                return activity_status;
            }

            public String getStart_time() {
                return start_time;
            }

            public String getWin_status() {
                return win_status;
            }

            public String getWin_num() {
                return win_num;
            }

            public String getVisual_status() {
                return visual_status;
            }

            public String getName() {
                return name;
            }
        }

        /**
         * A shop row; its seleted flag works like the one on Product, and is_follow is the only
         * answer field with a setter.
         */
        public static class Store {
            private String id;
            private String business_name;
            private String head_img_little;
            private String is_follow;
            /** Client only: the row was opened. */
            private boolean seleted;

            public void setSeleted(boolean seleted) {
                this.seleted = seleted;
            }

            public String getId() {
                return id;
            }

            public boolean isSeleted() {
                return seleted;
            }

            public String getBusiness_name() {
                return business_name;
            }

            public String getIs_follow() {
                return is_follow;
            }

            public String getHead_img_little() {
                return head_img_little;
            }

            /**
             * Overwrites is_follow in place with whatever text is passed, with no check, so the
             * row keeps the new value until it is replaced.
             */
            public void setIs_follow(String is_follow) {
                this.is_follow = is_follow;
            }
        }
    }
}
