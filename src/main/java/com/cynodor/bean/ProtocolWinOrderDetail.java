/*
 * Models one won order in full as a single Data object: order identity, prize facts, the times of
 * its steps, delivery and experience values, and three nested objects. Shop_info names the shop
 * with its telephone, Consignee holds a name, telephone, location and coordinates, and Address
 * holds an address with its id. status, sign_time and is_notify have setters, so the client can
 * change those values in place; every other field stays as it was read.
 */
package com.cynodor.bean;

/**
 * One won order in full (/v1/order/info/).
 */
public class ProtocolWinOrderDetail {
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
        /**
         * order_no appears only here, not in the WinOrder list rows, which give an order by id.
         */
        private String order_no;
        private String activity_id;
        private String experience_id;
        private String name;
        private String img_little;
        private String price;
        private String category;
        /**
         * open_win_time, get_time, get_expire_time, sign_time and exper_time are kept as the
         * answer's text; nothing here parses or compares them, so callers must.
         */
        private String open_win_time;
        /**
         * range is a double that reads 0.0 when absent, as WinOrder.range does.
         */
        private double range;
        private String can_get;
        private String status;
        private String get_time;
        private String get_expire_time;
        private String sign_time;
        private String exper_time;
        /**
         * is_notify, is_experience_used, can_use, is_experience, is_write and is_show_order are
         * kept as text and compared as strings; a missing key leaves null.
         */
        private String is_notify;
        private String express_no;
        private String express_remark;
        private String user_remark;
        private String is_experience_used;
        private String can_use;
        private String is_experience;
        private String is_write;
        private String is_show_order;
        /**
         * shop_info, consignee and address stay null when the answer omits them, so each is
         * checked before its getters are called.
         */
        private Shop_info shop_info;
        /** Where the prize goes: the receiving address once claimed, or the shop for a service. */
        private Consignee consignee;
        /** The user's default address, offered while the prize is unclaimed. */
        private Address address;

        public String getOrder_no() {
            return order_no;
        }

        public String getActivity_id() {
            return activity_id;
        }

        public String getExperience_id() {
            return experience_id;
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

        public String getCategory() {
            return category;
        }

        public String getOpen_win_time() {
            return open_win_time;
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
         * Replaces status with the given text, unchecked; no other field changes with it.
         */
        public void setStatus(String status) {
            this.status = status;
        }

        public String getGet_time() {
            return get_time;
        }

        public String getGet_expire_time() {
            return get_expire_time;
        }

        public String getSign_time() {
            return sign_time;
        }

        /**
         * sign_time is the only time field with a setter; it takes any text, null included.
         */
        public void setSign_time(String sign_time) {
            this.sign_time = sign_time;
        }

        public String getExper_time() {
            return exper_time;
        }

        public String getIs_notify() {
            return is_notify;
        }

        /**
         * Overwrites is_notify the same way, with no check.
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

        public String getUser_remark() {
            return user_remark;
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

        public String getIs_write() {
            return is_write;
        }

        public String getIs_show_order() {
            return is_show_order;
        }

        public Shop_info getShop_info() {
            return shop_info;
        }

        public Consignee getConsignee() {
            return consignee;
        }

        public Address getAddress() {
            return address;
        }

        /**
         * Unlike WinOrder's Shop_info, this one also carries telephone; the two types are separate
         * classes.
         */
        public static class Shop_info {
            private String id;
            private String shop_name;
            private String telephone;

            public String getId() {
                return id;
            }

            public String getShop_name() {
                return shop_name;
            }

            public String getTelephone() {
                return telephone;
            }
        }

        /**
         * Consignee keeps latitude and longitude as text, so a caller parses them before any map
         * or distance use.
         */
        public static class Consignee {
            private String name;
            private String telephone;
            private String location;
            private String latitude;
            private String longitude;

            public String getName() {
                return name;
            }

            public String getTelephone() {
                return telephone;
            }

            public String getLocation() {
                return location;
            }

            public String getLatitude() {
                return latitude;
            }

            public String getLongitude() {
                return longitude;
            }
        }

        /**
         * Address carries an id that Consignee lacks, and splits the place into location and
         * address texts, like ProtocolQuseryAddress rows but without area ids or is_default.
         */
        public static class Address {
            private String id;
            private String name;
            private String telephone;
            private String location;
            private String address;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getTelephone() {
                return telephone;
            }

            public String getLocation() {
                return location;
            }

            public String getAddress() {
                return address;
            }
        }
    }
}
