/*
 * Models one page of followed shops: a status code, a message and a data block with the rows and a
 * hasNextPage flag. Each row carries the shop's id, name, avatar and activity count from the
 * answer, plus a seleted flag that only the client sets.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The answer to /v1/user/follow/shop/: one page of the shops I follow.
 */
public class ProtocolFoliowShop {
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
        private List<FollowShop> list;
        /**
         * A string, not a boolean: compare its text, and expect null if the key is missing.
         */
        private String hasNextPage;

        public List<FollowShop> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public static class FollowShop {
            private String shop_id;
            private String shop_name;
            private String head_img_little;
            private String activity_size;
            /** Not in the answer: set when the row was opened, to grey its name. */
            private boolean seleted;

            public String getShop_id() {
                return shop_id;
            }

            public String getShop_name() {
                return shop_name;
            }

            public String getHead_img_little() {
                return head_img_little;
            }

            public String getActivity_size() {
                return activity_size;
            }

            public boolean isSeleted() {
                return seleted;
            }

            /**
             * Starts false on every freshly read row, so a reloaded page loses the greyed state
             * unless the caller sets it again.
             */
            public void setSeleted(boolean seleted) {
                this.seleted = seleted;
            }
        }
    }
}
