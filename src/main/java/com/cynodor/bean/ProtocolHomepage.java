/*
 * Holds home page data: a result code and message, text counters, a system time, and seven lists.
 * Four lists hold PageImgs items (title, picture URL, action and a nested Url), and three hold
 * HoTShop items (product text, prices, stock and timing fields with their own nested Url). Scalar
 * values are Strings except HoTShop.remainTime, which is a Long, so numbers and times must be
 * parsed by the caller. Lists start empty and each setter swaps in a whole list. imagePath alone
 * is static and so is shared by every instance.
 */
package com.cynodor.bean;

import java.util.ArrayList;

/**
 * 首页信息解析
 */
public class ProtocolHomepage {
    /**
     * Stored as text and not checked anywhere in this class.
     */
    private String resultCode;
    private String originalUserId;
    private String applyAmountCount;
    private String saleAmountCount;
    private String resultMsg;
    /**
     * Kept as a String; nothing in this class parses it.
     */
    private String systemTime;
    /**
     * Each list starts as an empty ArrayList, so its getter returns non-null unless a setter has
     * been given null.
     */
    private ArrayList<PageImgs> lbtList = new ArrayList<>();
    private ArrayList<PageImgs> xrzxList = new ArrayList<>();
    private ArrayList<PageImgs> dzqyList = new ArrayList<>();
    private ArrayList<PageImgs> hdList = new ArrayList<>();
    private ArrayList<HoTShop> shhdList = new ArrayList<>();
    private ArrayList<HoTShop> goodsList = new ArrayList<>();
    private ArrayList<HoTShop> productList = new ArrayList<>();
    private String xrimge;
    /**
     * Static, so a single value is shared by all instances. The instance getter and setter below
     * read and write this one field.
     */
    public static String imagePath;

    public String getOriginalUserId() {
        return originalUserId;
    }

    public void setOriginalUserId(String originalUserId) {
        this.originalUserId = originalUserId;
    }

    /**
     * Returns the stored list itself, not a copy, as the other list getters do, so items a caller
     * adds appear in this object.
     */
    public ArrayList<PageImgs> getXrzxList() {
        return xrzxList;
    }

    /**
     * Replaces the list reference without any check, so null is accepted and the getter then
     * returns null.
     */
    public void setXrzxList(ArrayList<PageImgs> xrzxList) {
        this.xrzxList = xrzxList;
    }

    public String getApplyAmountCount() {
        return applyAmountCount;
    }

    public void setApplyAmountCount(String applyAmountCount) {
        this.applyAmountCount = applyAmountCount;
    }

    public String getSaleAmountCount() {
        return saleAmountCount;
    }

    public void setSaleAmountCount(String saleAmountCount) {
        this.saleAmountCount = saleAmountCount;
    }

    public String getXrimge() {
        return xrimge;
    }

    public ArrayList<PageImgs> getDzqyList() {
        return dzqyList;
    }

    public void setDzqyList(ArrayList<PageImgs> dzqyList) {
        this.dzqyList = dzqyList;
    }

    public ArrayList<HoTShop> getGoodsList() {
        return goodsList;
    }

    public void setGoodsList(ArrayList<HoTShop> goodsList) {
        this.goodsList = goodsList;
    }

    public void setXrimge(String xrimge) {
        this.xrimge = xrimge;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public ArrayList<PageImgs> getLbtList() {
        return lbtList;
    }

    public void setLbtList(ArrayList<PageImgs> lbtList) {
        this.lbtList = lbtList;
    }

    /**
     * Reads the shared static value, so it returns whatever was last set through any instance.
     */
    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        // Writes through the class name rather than this: with two instances a and b, calling
        // a.setImagePath("x") makes b.getImagePath() return "x" too.
        ProtocolHomepage.imagePath = imagePath;
    }

    public String getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }

    public ArrayList<PageImgs> getHdList() {
        return hdList;
    }

    public void setHdList(ArrayList<PageImgs> hdList) {
        this.hdList = hdList;
    }

    public ArrayList<HoTShop> getShhdList() {
        return shhdList;
    }

    public void setShhdList(ArrayList<HoTShop> shhdList) {
        this.shhdList = shhdList;
    }

    public ArrayList<HoTShop> getProductList() {
        return productList;
    }

    public void setProductList(ArrayList<HoTShop> productList) {
        this.productList = productList;
    }

    /**
     * Non-static inner class, so each HoTShop holds a reference to its enclosing ProtocolHomepage,
     * and creating one directly needs an outer instance, as in outer.new HoTShop().
     */
    public class HoTShop {
        private String sspId;
        private String realtimeStock;
        private String title;
        private String msgby;
        private String msgtj;
        private String productName;
        private String stocks;
        /**
         * Typed as HoTShop.Url, a class separate from PageImgs.Url even though both have the same
         * three fields, so a value of one cannot be assigned to the other.
         */
        private Url url;
        private String action;
        /**
         * Prices and stock counts in this class are text, so compare them numerically only after
         * parsing.
         */
        private String salePrice;
        private String costPrice;
        private String picUrl;
        /**
         * A boxed Long, so it can be null, and unboxing a null from getRemainTime into a long
         * throws NullPointerException.
         */
        private Long remainTime;
        private String time;
        private String applyPrice;
        private String pmPrice;
        private String buyerType;
        private String listDiagram;

        public String getListDiagram() {
            return listDiagram;
        }

        public void setListDiagram(String listDiagram) {
            this.listDiagram = listDiagram;
        }

        public String getBuyerType() {
            return buyerType;
        }

        public void setBuyerType(String buyerType) {
            this.buyerType = buyerType;
        }

        public String getApplyPrice() {
            return applyPrice;
        }

        public void setApplyPrice(String applyPrice) {
            this.applyPrice = applyPrice;
        }

        public String getPmPrice() {
            return pmPrice;
        }

        public void setPmPrice(String pmPrice) {
            this.pmPrice = pmPrice;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getSspId() {
            return sspId;
        }

        public void setSspId(String sspId) {
            this.sspId = sspId;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getSalePrice() {
            return salePrice;
        }

        public void setSalePrice(String salePrice) {
            this.salePrice = salePrice;
        }

        public String getCostPrice() {
            return costPrice;
        }

        public void setCostPrice(String costPrice) {
            this.costPrice = costPrice;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public Long getRemainTime() {
            return remainTime;
        }

        public void setRemainTime(Long remainTime) {
            this.remainTime = remainTime;
        }

        public String getStocks() {
            return stocks;
        }

        public void setStocks(String stocks) {
            this.stocks = stocks;
        }

        public String getRealtimeStock() {
            return realtimeStock;
        }

        public void setRealtimeStock(String realtimeStock) {
            this.realtimeStock = realtimeStock;
        }

        public String getMsgby() {
            return msgby;
        }

        public void setMsgby(String msgby) {
            this.msgby = msgby;
        }

        public String getMsgtj() {
            return msgtj;
        }

        public void setMsgtj(String msgtj) {
            this.msgtj = msgtj;
        }

        public Url getUrl() {
            return url;
        }

        public void setUrl(Url url) {
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Also non-static, so a Url instance needs an enclosing HoTShop, which in turn needs a
         * ProtocolHomepage.
         */
        public class Url {
            private String targetType;
            private String refValueType;
            private String refValue;

            public String getTargetType() {
                return targetType;
            }

            public void setTargetType(String targetType) {
                this.targetType = targetType;
            }

            public String getRefValueType() {
                return refValueType;
            }

            public void setRefValueType(String refValueType) {
                this.refValueType = refValueType;
            }

            public String getRefValue() {
                return refValue;
            }

            public void setRefValue(String refValue) {
                this.refValue = refValue;
            }
        }
    }




    /**
     * Non-static inner class like HoTShop; lbtList, xrzxList, dzqyList and hdList hold its
     * instances.
     */
    public class PageImgs {
        private String title;
        private String action;
        private Url url;
        private String picUrl;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Url getUrl() {
            return url;
        }

        public void setUrl(Url url) {
            this.url = url;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        /**
         * A type distinct from HoTShop.Url despite identical fields, so code handling both kinds
         * must treat them apart or copy the values field by field.
         */
        public class Url {
            private String targetType;
            private String refValueType;
            private String refValue;

            public String getTargetType() {
                return targetType;
            }

            public void setTargetType(String targetType) {
                this.targetType = targetType;
            }

            public String getRefValueType() {
                return refValueType;
            }

            public void setRefValueType(String refValueType) {
                this.refValueType = refValueType;
            }

            public String getRefValue() {
                return refValue;
            }

            public void setRefValue(String refValue) {
                this.refValue = refValue;
            }
        }
    }

}
