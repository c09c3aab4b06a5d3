/*
 * Holds one filtered page of draws: the result code, and a Data holding the draws, two lists of
 * filter options, a hasNextPage flag and two fields the client sets. Classify and Auth are inner
 * classes of Data, so each instance keeps a hidden reference to its enclosing Data, which in turn
 * keeps one to its ProtocolClassifyFilter.
 */
package com.cynodor.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of draws with the filters that apply to it (/v1/activity/list/). Data is an inner class
 * (callers build it as new ProtocolClassifyFilter().new Data()), and lists of Classify travel in
 * Bundles, so every level is Serializable.
 */
public class ProtocolClassifyFilter implements Serializable {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public class Data implements Serializable {
        /**
         * Declared as ArrayList, a Serializable type, rather than just List.
         */
        private ArrayList<Classify> list;
        /**
         * hasNextPage is a string, not a boolean.
         */
        private String hasNextPage;
        /**
         * auth_list and brand_list share the Auth type; only the list an entry sits in tells an
         * auth option from a brand option.
         */
        private ArrayList<Auth> auth_list;
        private ArrayList<Auth> brand_list;
        /**
         * classify_id and category_name are set by the client through setters, and no getter in
         * this class reads them.
         */
        private String classify_id;
        private String category_name;

        public void setClassify_id(String classify_id) {
            this.classify_id = classify_id;
        }

        public void setCategory_name(String category_name) {
            this.category_name = category_name;
        }

        public ArrayList<Auth> getAuth_list() {
            return auth_list;
        }

        public ArrayList<Auth> getBrand_list() {
            return brand_list;
        }

        public ArrayList<Classify> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        /** One draw. */
        public class Classify implements Serializable {
            private String id;
            private String activity_id;
            private String name;
            private String img_little;
            private String price;
            private String category;
            /**
             * range is a double; all other server values, times included, are strings.
             */
            private double range;
            private String visual_status;
            private String activity_status;
            private String win_status;
            private String is_win;
            private String win_num;
            private String part_number;
            private String attend_number;
            /**
             * start_time, end_time and system_time stay strings. remaintime is a separate long
             * that defaults to 0 until setRemaintime is called.
             */
            private String start_time;
            private String end_time;
            private String system_time;
            /** Client only: the row was opened. */
            private boolean seleted;
            /** Client only: milliseconds left until the draw starts. */
            private long remaintime;

            /**
             * Marks the row as opened, so it keeps that state while the list is reused.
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

            public String getName() {
                return name;
            }

            public String getVisual_status() {
                return visual_status;
            }

            public String getIs_win() {
                return is_win;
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

            public String getWin_num() {
                return win_num;
            }

            public long getRemaintime() {
                return remaintime;
            }

            /**
             * activity_status, part_number and win_status can be changed in place, so a shown draw
             * can take new state without loading a new page.
             */
            public void setActivity_status(String activity_status) {
                this.activity_status = activity_status;
            }

            public String getSystem_time() {
                return system_time;
            }

            public String getEnd_time() {
                return end_time;
            }

            public void setPart_number(String part_number) {
                this.part_number = part_number;
            }

            public void setWin_status(String win_status) {
                this.win_status = win_status;
            }

            public String getActivity_id() {
                return activity_id;
            }

            /**
             * Takes a count of milliseconds; no method of this class derives it from the time
             * strings.
             */
            public void setRemaintime(long remaintime) {
                this.remaintime = remaintime;
            }
        }

        /** An auth or brand filter option. */
        public class Auth implements Serializable {
            /**
             * Auth keeps only an id and a name, both read-only.
             */
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
