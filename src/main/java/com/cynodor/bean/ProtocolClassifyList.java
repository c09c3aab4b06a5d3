/*
 * Holds the classification answer: a status code and, under data, a list of classifications, each
 * carrying an id, a name and an image address, all as plain strings.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The goods classifications (/v1/activity/classify/).
 */
public class ProtocolClassifyList {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Stays null unless the answer fills it, so check it before iterating; the field name must
         * match the answer's key to be filled.
         */
        private List<GoodsClassify> goods_classify;

        public List<GoodsClassify> getGoods_classify() {
            return goods_classify;
        }

        public static class GoodsClassify {
            private String id;
            private String name;
            private String img;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getImg() {
                return img;
            }
        }
    }
}
