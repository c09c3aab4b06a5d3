/*
 * Models a shop's home page header: id, name, head image, location, telephone, lat and lon,
 * share_url, followers_count and is_follow as text, plus shop_auth and shop_affiche lists built
 * from ProtocolStoreDetail's row types. Only is_follow has a setter, so it is the one value the
 * client can change after the answer is read.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * A shop's home page header (/v1/shop/info/).
 */
public class ProtocolStoreInfo {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String id;
        private String shop_name;
        private String head_img_little;
        private String location;
        private String telephone;
        private String lat;
        private String lon;
        private String share_url;
        /**
         * followers_count is text, and setIs_follow leaves it untouched, so the two can disagree
         * after a local change.
         */
        private String followers_count;
        private String is_follow;
        // the same items as on the details page
        private List<ProtocolStoreDetail.Data.ShopAuth> shop_auth;
        private List<ProtocolStoreDetail.Data.Shop_affiche> shop_affiche;

        public List<ProtocolStoreDetail.Data.ShopAuth> getShop_auth() {
            return shop_auth;
        }

        /**
         * Stores the given text as is, with no check against the values the answer uses.
         */
        public void setIs_follow(String is_follow) {
            this.is_follow = is_follow;
        }

        public String getFollowers_count() {
            return followers_count;
        }

        public String getIs_follow() {
            return is_follow;
        }

        public String getHead_img_little() {
            return head_img_little;
        }

        public String getShop_name() {
            return shop_name;
        }

        public String getLocation() {
            return location;
        }

        public List<ProtocolStoreDetail.Data.Shop_affiche> getShop_affiche() {
            return shop_affiche;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getId() {
            return id;
        }

        public String getShare_url() {
            return share_url;
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }
    }
}
