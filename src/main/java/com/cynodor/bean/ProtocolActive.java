/*
 * Holds the banner answer: a code and a list of Image entries. Each entry carries its image urls
 * and redirect fields as plain strings.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * Home page activity banners
 */
public class ProtocolActive {
    private String code;
    private List<Image> data;

    public String getCode() {
        return code;
    }

    public List<Image> getData() {
        return data;
    }

    /**
     * Image is a non-static inner class, so each Image belongs to a ProtocolActive instance and
     * cannot be created without one.
     */
    public class Image {
        private List<String> img_middling;
        private String redirect_type;
        private String url;
        private String activity_id;
        private String shop_id;
        private String is_inner;

        public List<String> getImg_middling() {
            return img_middling;
        }

        public String getRedirect_type() {
            return redirect_type;
        }

        public String getUrl() {
            return url;
        }

        public String getActivity_id() {
            return activity_id;
        }

        public String getShop_id() {
            return shop_id;
        }

        public String getIs_inner() {
            return is_inner;
        }
    }
}
