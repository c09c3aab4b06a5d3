/*
 * Models a page of draws with the same Classify rows from ProtocolClassifyFilter and a hasNextPage
 * string; unlike ProtocolShop, Data is static and the list is typed as ArrayList.
 */
package com.cynodor.bean;

import java.util.ArrayList;

/**
 * A page of draws of one shop or one user list (/v1/shop/activity/list/ and others).
 */
public class ProtocolShopActivityList {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<ProtocolClassifyFilter.Data.Classify> list;
        private String hasNextPage;

        public ArrayList<ProtocolClassifyFilter.Data.Classify> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }
    }
}
