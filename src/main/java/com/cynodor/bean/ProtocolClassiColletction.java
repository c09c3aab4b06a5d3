/*
 * A read-only holder of a category name and its draws. Each Classify carries a draw's strings,
 * plus a numeric range and a selected flag, and offers getters only.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * A home page category with its draws
 */
public class ProtocolClassiColletction {
    private String category_name;
    private List<Classify> list;

    public String getCategory_name() {
        return category_name;
    }

    public List<Classify> getList() {
        return list;
    }

    /**
     * Classify is a non-static inner class and is not Serializable. It is a separate type from
     * ProtocolClassifyFilter.Data.Classify even though the fields overlap, so the two cannot be
     * passed for each other.
     */
    public class Classify {
        private String id;
        private String category;
        private String name;
        private String img_little;
        private String price;
        private String part_number;
        private String attend_number;
        private String activity_status;
        private String start_time;
        private String win_status;
        /**
         * range is the only numeric draw field; counts and prices stay strings.
         */
        private double range;
        /**
         * seleted has no setter here, unlike in the filter's Classify.
         */
        private boolean seleted;

        public String getId() {
            return id;
        }

        public String getCategory() {
            return category;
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

        public String getPart_number() {
            return part_number;
        }

        public String getAttend_number() {
            return attend_number;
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

        public double getRange() {
            return range;
        }

        public boolean isSeleted() {
            return seleted;
        }
    }
}
