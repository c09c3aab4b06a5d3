/*
 * Models the update check as code plus a Data object holding update_status, is_remind, update_url
 * and area_version, all kept as text.
 */
package com.cynodor.bean;

/**
 * The answer to /v1/check/update/: whether a newer version is out (update_status "0" none, else
 * the dialog's force flag), where to download it, and the version of the area data.
 */
public class ProtocolVersion {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String update_status;
        private String is_remind;
        private String update_url;
        /**
         * area_version stands apart from the app update fields, so it can be compared with a
         * stored area version whatever update_status says.
         */
        private String area_version;

        public String getUpdate_status() {
            return update_status;
        }

        public String getIs_remind() {
            return is_remind;
        }

        public String getUpdate_url() {
            return update_url;
        }

        public String getArea_version() {
            return area_version;
        }
    }
}
