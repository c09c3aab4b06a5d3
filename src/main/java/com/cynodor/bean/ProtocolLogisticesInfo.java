/*
 * Holds a logistics result (resultCode, resultMsg, cmpName, cmpLogo, imagePath and expressResult),
 * all kept as Strings and set and read through plain accessors.
 */
package com.cynodor.bean;

/**
 * 物流信息
 */

public class ProtocolLogisticesInfo {
    private String cmpLogo;
    private String cmpName;
    private String resultCode;
    private String resultMsg;
    /**
     * Unlike ProtocolHomepage.imagePath, this is an instance field, so each object keeps its own
     * value.
     */
    private String imagePath;
    /**
     * Kept as one String; any structure inside it is left for the caller to parse.
     */
    private String expressResult;

    public String getExpressResult() {
        return expressResult;
    }

    public void setExpressResult(String expressResult) {
        this.expressResult = expressResult;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getCmpLogo() {
        return cmpLogo;
    }

    public void setCmpLogo(String cmpLogo) {
        this.cmpLogo = cmpLogo;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getCmpName() {
        return cmpName;
    }

    public void setCmpName(String cmpName) {
        this.cmpName = cmpName;
    }
}
