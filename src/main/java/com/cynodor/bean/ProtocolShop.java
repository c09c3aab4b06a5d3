/*
 * Models a page of a shop's draws whose rows reuse ProtocolClassifyFilter.Data.Classify, with a
 * hasNextPage string beside them.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * Draws of a shop
 */
public class ProtocolShop {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /**
     * Data is an inner class, not static, so each instance is bound to an enclosing ProtocolShop.
     */
    public class Data {
        private List<ProtocolClassifyFilter.Data.Classify> list;
        private String hasNextPage;

        public List<ProtocolClassifyFilter.Data.Classify> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }
    }
}
