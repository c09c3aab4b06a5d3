/*
 * A code plus a list of id and name pairs; the same shape serves all three address levels.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * Provinces, cities or districts for the address picker (/v1/province/list/, /v1/city/list/, /v1/district/list/).
 */
public class ProtocolAddress {
    private String code;
    private List<Address> data;

    public String getCode() {
        return code;
    }

    public List<Address> getData() {
        return data;
    }

    /**
     * Address is static, so its entries can exist without an enclosing ProtocolAddress.
     */
    public static class Address {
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
