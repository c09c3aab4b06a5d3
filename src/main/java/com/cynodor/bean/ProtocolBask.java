/*
 * Holds one page of shows: a code, and a Data with a list of Bask and a hasNextPage string. Each
 * Bask carries the show's strings, three image lists, a User_info, an Activity and a user_list of
 * User. All nested classes are non-static inner classes, so each one needs its enclosing instance
 * to be created.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * A page of shows of won prizes (/v1/show/list/, /v1/user/show/).
 */
public class ProtocolBask {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public class Data {
        private List<Bask> list;
        /**
         * hasNextPage is a string, not a boolean.
         */
        private String hasNextPage;

        public List<Bask> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public class Bask {
            private String id;
            private String activity_id;
            private String status;
            private String create_time;
            private String comment;
            /**
             * laud_num is a count held as a string. LikeAvatarAdapter parses it with
             * Integer.parseInt, so it must be a decimal int.
             */
            private String laud_num;
            private String is_laud;
            private List<String> img_little;
            private List<String> img_middling;
            private List<String> img_large;
            private User_info user_info;
            private Activity activity;
            /**
             * user_list feeds LikeAvatarAdapter, which adds a count cell when the list has 4 or 5
             * entries and laud_num is at least 5.
             */
            private List<User> user_list;

            public String getId() {
                return id;
            }

            public String getActivity_id() {
                return activity_id;
            }

            public String getStatus() {
                return status;
            }

            public String getCreate_time() {
                return create_time;
            }

            public String getComment() {
                return comment;
            }

            public String getLaud_num() {
                return laud_num;
            }

            /**
             * laud_num, is_laud and user_list are the show fields with setters, so a loaded show
             * can be changed in place without reloading the page.
             */
            public void setLaud_num(String laud_num) {
                this.laud_num = laud_num;
            }

            public String getIs_laud() {
                return is_laud;
            }

            public void setIs_laud(String is_laud) {
                this.is_laud = is_laud;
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

            public User_info getUser_info() {
                return user_info;
            }

            public Activity getActivity() {
                return activity;
            }

            public List<User> getUser_list() {
                return user_list;
            }

            public void setUser_list(List<User> user_list) {
                this.user_list = user_list;
            }

            /**
             * User_info and User both hold a head_little but are separate types; LikeAvatarAdapter
             * binds User, taken from user_list.
             */
            public class User_info {
                private String nick_name;
                private String head_little;

                public String getNick_name() {
                    return nick_name;
                }

                public String getHead_little() {
                    return head_little;
                }
            }

            /**
             * Activity holds only a name and one small image url, a single string unlike the
             * Bask's image lists.
             */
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

            /**
             * User has setters for id, head_little and show_id, so an entry can be filled in by
             * the client as well as parsed.
             */
            public class User {
                private String id;
                private String head_little;
                private String show_id;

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

                public void setShow_id(String show_id) {
                    this.show_id = show_id;
                }
            }
        }
    }
}
