/*
 * Models a shop's details as one Data object: plain texts for name, head image, location, synopsis
 * and telephone, lat and lon as strings, and three lists of small wrapper rows. Each wrapper holds
 * a single string, so callers unwrap shop_url rows with getUrl(), shop_auth rows with getName()
 * and shop_affiche rows with getAffiche().
 */
package com.cynodor.bean;

import java.util.List;

/**
 * A shop's details page (/v1/shop/details/).
 */
public class ProtocolStoreDetail {
    private String code;
    private Data data;

    public Data getData() {
        return data;
    }

    public String getCode() {
        return code;
    }

    public static class Data {
        private String shop_name;
        private String head_img_little;
        private String location;
        private String synopsis;
        private String telephone;
        /**
         * lat and lon are text, so callers parse them before using them as coordinates; both are
         * null when missing.
         */
        private String lat;
        private String lon;
        private List<Shop_url> shop_url;
        private List<ShopAuth> shop_auth;
        private List<Shop_affiche> shop_affiche;

        public String getHead_img_little() {
            return head_img_little;
        }

        public String getShop_name() {
            return shop_name;
        }

        public String getLocation() {
            return location;
        }

        public String getSynopsis() {
            return synopsis;
        }

        public String getTelephone() {
            return telephone;
        }

        public List<Shop_url> getShop_url() {
            return shop_url;
        }

        public List<Shop_affiche> getShop_affiche() {
            return shop_affiche;
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }

        public List<ShopAuth> getShop_auth() {
            return shop_auth;
        }

        public static class Shop_url {
            private String url;

            public String getUrl() {
                return url;
            }
        }

        /**
         * ShopAuth and Shop_affiche are reused by ProtocolStoreInfo.Data, so a change to either
         * type changes both answers.
         */
        public static class ShopAuth {
            private String name;

            public String getName() {
                return name;
            }
        }

        public static class Shop_affiche {
            private String affiche;

            public String getAffiche() {
                return affiche;
            }
        }
    }
}
