package com.cynodor.bean;

import java.util.List;

/**
 * A page of a product's past periods (/v1/activity/history/).
 */
public class ProtocolPhase {
    /**
     * Models one page of past periods: Data holds a list of Phase rows and a hasNextPage value,
     * and each row carries an id, period_number, name and img_little as text.
     */
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Phase> list;
        /**
         * hasNextPage is a string, not a boolean, so callers compare its text rather than test it
         * directly.
         */
        private String hasNextPage;

        public List<Phase> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public static class Phase {
            private String id;
            /**
             * period_number is the answer's text, not an int, so ordering by it needs parsing
             * first.
             */
            private String period_number;
            private String name;
            private String img_little;

            public String getId() {
                return id;
            }

            public String getPeriod_number() {
                return period_number;
            }

            public String getName() {
                return name;
            }

            public String getImg_little() {
                return img_little;
            }
        }
    }
}
