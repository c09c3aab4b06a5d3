/*
 * Holds one page of followable shops: a code, the shops and a hasNextPage flag, all kept as
 * strings. The nested classes are static, so each level can be built on its own.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * A page of shops with the user's follow state (/v1/shop/list/).
 */
public class FocusList {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Focus> list;
        /**
         * hasNextPage is a string rather than a boolean.
         */
        private String hasNextPage;

        public List<Focus> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public static class Focus {
            private String id;
            private String business_name;
            private String head_img_little;
            private String is_follow;

            public String getBusiness_name() {
                return business_name;
            }

            public String getIs_follow() {
                return is_follow;
            }

            public String getHead_img_little() {
                return head_img_little;
            }

            public String getId() {
                return id;
            }

            /**
             * is_follow is the only field with a setter, so a shop's follow state can be changed
             * in place on a loaded page.
             */
            public void setIs_follow(String is_follow) {
                this.is_follow = is_follow;
            }
        }
    }
}
