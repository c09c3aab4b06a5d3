/*
 * Models the detail answer of one draw as a tree of inner classes. The root holds the status code,
 * the Info payload and a countdown that the client keeps itself. Info carries the draw's own
 * fields plus four lists: participation records, ended periods, prize shows and winners. Each show
 * nests its likers, its author and its draw. Every value arrives as a string, even counts, times
 * and flags, so callers parse or compare them as text. Setters exist only for values changed after
 * loading: the countdown, the follow flag, and a show's like flag, like count and liker fields.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * One draw in detail (/v1/activity/info/), as the viewer sees it. The nested classes are inner
 * classes: the bask adapter builds a liker with new ProtocolDetail().new Info().new Bask().new User().
 */
public class ProtocolDetail {
    /**
     * Raw status string of the answer; nothing in this class reads or checks it.
     */
    private String code;
    /**
     * The draw itself; stays null when the answer has no data block, so check it before any
     * getData().getX() chain.
     */
    private Info data;
    /** Not in the answer: milliseconds left, counted down on the screen. */
    private long remaintime;

    public String getCode() {
        return code;
    }

    public Info getData() {
        return data;
    }

    public long getRemaintime() {
        return remaintime;
    }

    /**
     * Nothing in this class lowers remaintime, so a countdown that should survive must write each
     * new value back here; before the first call it is 0.
     */
    public void setRemaintime(long remaintime) {
        this.remaintime = remaintime;
    }

    /**
     * Getters here and in the nested types return the stored objects themselves, so a caller that
     * edits a returned list edits this draw for every later reader.
     */
    public class Info {
        private String id;
        private String product_id;
        private String shop_id;
        private String order_id;
        private String name;
        private String period_number;
        private String category;
        private String visual_status;
        /**
         * Either image list may be null or empty; check the size before get(0), which throws
         * IndexOutOfBoundsException on an empty list.
         */
        private List<String> img_little;
        private List<String> img_middling;
        private String price;
        private String lat;
        private String lon;
        private String location;
        /**
         * Times stay unparsed strings with no format fixed here; any countdown taken from them
         * must parse them first.
         */
        private String system_time;
        private String start_time;
        private String end_time;
        /**
         * The status and flag fields from here through is_win hold whatever text the answer sends;
         * nothing limits their values, so compare them as strings with equals, not ==.
         */
        private String activity_status;
        private String win_status;
        private String part_status;
        /**
         * Counts come as text: Integer.parseInt("12") gives 12, but a null or empty value throws
         * NumberFormatException, so guard before parsing.
         */
        private String part_number;
        private String attend_number;
        private String is_win;
        private String is_energy_full;
        private String trybean_number;
        private String is_follow;
        private String win_number;
        private String product_number;
        private String ticket_way_name;
        private String is_limit;
        private String limit_content;
        private String need_content;
        private String share_url;
        /**
         * Each of the four lists is null when its key is absent and empty when the answer sends
         * none; check both before iterating.
         */
        private List<Recored> part_record;
        private List<History> history_record;
        private List<Bask> show_record;
        private List<Win_User> win_user;

        public String getId() {
            return id;
        }

        public String getProduct_id() {
            return product_id;
        }

        public String getShop_id() {
            return shop_id;
        }

        public String getOrder_id() {
            return order_id;
        }

        public String getName() {
            return name;
        }

        public String getPeriod_number() {
            return period_number;
        }

        public String getCategory() {
            return category;
        }

        public String getVisual_status() {
            return visual_status;
        }

        public List<String> getImg_little() {
            return img_little;
        }

        public List<String> getImg_middling() {
            return img_middling;
        }

        public String getPrice() {
            return price;
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }

        public String getLocation() {
            return location;
        }

        public String getSystem_time() {
            return system_time;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getEnd_time() {
            return end_time;
        }

        public String getActivity_status() {
            return activity_status;
        }

        public String getWin_status() {
            return win_status;
        }

        public String getPart_status() {
            return part_status;
        }

        public String getPart_number() {
            return part_number;
        }

        public String getAttend_number() {
            return attend_number;
        }

        public String getIs_win() {
            return is_win;
        }

        public String getIs_energy_full() {
            return is_energy_full;
        }

        public String getTrybean_number() {
            return trybean_number;
        }

        public String getIs_follow() {
            return is_follow;
        }

        /**
         * Replaces the follow flag on the loaded draw only; no other field changes with it.
         */
        public void setIs_follow(String is_follow) {
            this.is_follow = is_follow;
        }

        public String getWin_number() {
            return win_number;
        }

        public String getProduct_number() {
            return product_number;
        }

        public String getTicket_way_name() {
            return ticket_way_name;
        }

        public String getIs_limit() {
            return is_limit;
        }

        public String getLimit_content() {
            return limit_content;
        }

        public String getNeed_content() {
            return need_content;
        }

        public String getShare_url() {
            return share_url;
        }

        public List<Recored> getPart_record() {
            return part_record;
        }

        public List<History> getHistory_record() {
            return history_record;
        }

        public List<Bask> getShow_record() {
            return show_record;
        }

        public List<Win_User> getWin_user() {
            return win_user;
        }

        /** A participation record. */
        public class Recored {
            private String nick_name;
            private String address;
            private String ip;
            private String take_no;
            private String create_time;
            private String head_little;
            /**
             * This is_win marks one record and is separate from the draw-level is_win on Info; the
             * two are not linked.
             */
            private String is_win;

            public String getNick_name() {
                return nick_name;
            }

            public String getAddress() {
                return address;
            }

            public String getIp() {
                return ip;
            }

            public String getTake_no() {
                return take_no;
            }

            public String getCreate_time() {
                return create_time;
            }

            public String getHead_little() {
                return head_little;
            }

            public String getIs_win() {
                return is_win;
            }
        }

        /** An ended period of the same product. */
        public class History {
            private String id;
            private String period_number;
            private String name;
            /**
             * A single string here, unlike the img_little lists on Info and Bask.
             */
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

        /** A show of the won prize. */
        public class Bask {
            private String id;
            private String activity_id;
            private String comment;
            private String create_time;
            /**
             * Nothing checks that the three image lists have equal length, so bound each index by
             * the list being read.
             */
            private List<String> img_little;
            private List<String> img_middling;
            private List<String> img_large;
            /**
             * is_laud and laud_num can both be set, but setting one never touches the other: after
             * a like, "3" becomes "4" only when the caller also writes laud_num.
             */
            private String is_laud;
            private String laud_num;
            /**
             * getUser_list returns this list itself, so adding a liker to it changes what every
             * later read sees; it may be null when the key is absent.
             */
            private List<User> user_list;
            private UserInfo user_info;
            private Activity activity;

            public String getId() {
                return id;
            }

            public String getActivity_id() {
                return activity_id;
            }

            public String getComment() {
                return comment;
            }

            public String getCreate_time() {
                return create_time;
            }

            public List<String> getImg_little() {
                return img_little;
            }

            public List<String> getImg_middling() {
                return img_middling;
            }

            public List<String> getImg_large() {
                return img_large;
            }

            public String getIs_laud() {
                return is_laud;
            }

            public void setIs_laud(String is_laud) {
                this.is_laud = is_laud;
            }

            public String getLaud_num() {
                return laud_num;
            }

            public void setLaud_num(String laud_num) {
                this.laud_num = laud_num;
            }

            public List<User> getUser_list() {
                return user_list;
            }

            public UserInfo getUser_info() {
                return user_info;
            }

            public Activity getActivity() {
                return activity;
            }

            /** A user who liked the show. */
            public class User {
                /**
                 * The only liker-side type with setters, since a liker can be built by hand; a new
                 * one starts with id and head_little null.
                 */
                private String id;
                private String head_little;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getHead_little() {
                    return head_little;
                }

                public void setHead_little(String head_little) {
                    this.head_little = head_little;
                }
            }

            /** The show's author. */
            public class UserInfo {
                /**
                 * Single author block, null when the answer omits user_info.
                 */
                private String nick_name;
                private String head_little;

                public String getNick_name() {
                    return nick_name;
                }

                public String getHead_little() {
                    return head_little;
                }
            }

            /** The draw the show is of. */
            public class Activity {
                private String name;
                private String img_little;

                public String getName() {
                    return name;
                }

                public String getImg_little() {
                    return img_little;
                }
            }
        }

        /** A winner. */
        public class Win_User {
            /**
             * Winner rows keep the address string as sent; nothing here formats or checks it.
             */
            private String nick_name;
            private String address;
            private String head_little;

            public String getNick_name() {
                return nick_name;
            }

            public String getAddress() {
                return address;
            }

            public String getHead_little() {
                return head_little;
            }
        }
    }
}
