/*
 * Models the list of the user's addresses: data is an Address wrapper whose list holds AddrList
 * rows, one per address. Each row keeps the area as three ids (province_id, city_id, district_id)
 * beside the location and address texts, and carries is_default.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The user's addresses (/v1/user/address/).
 */
public class ProtocolQuseryAddress {
    private String code;
    /**
     * The wrapper type is named Address although it holds the list rather than a single address;
     * the rows themselves are AddrList.
     */
    private Address data;

    public String getCode() {
        return code;
    }

    public Address getData() {
        return data;
    }

    public static class Address {
        private List<AddrList> list;

        public List<AddrList> getList() {
            return list;
        }

        public static class AddrList {
            private String id;
            private String name;
            private String telephone;
            private String province_id;
            private String city_id;
            private String district_id;
            private String location;
            private String address;
            /**
             * is_default is text rather than a boolean, so it is compared as a string and is null
             * when absent.
             */
            private String is_default;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getTelephone() {
                return telephone;
            }

            public String getProvince_id() {
                return province_id;
            }

            public String getCity_id() {
                return city_id;
            }

            public String getDistrict_id() {
                return district_id;
            }

            public String getLocation() {
                return location;
            }

            public String getAddress() {
                return address;
            }

            public String getIs_default() {
                return is_default;
            }
        }
    }
}
