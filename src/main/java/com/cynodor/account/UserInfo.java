/*
 * Holds one account row as filled by UserDao.queryUserList, with one field per user table column
 * and plain getters and setters whose parameter names follow the column names.
 */
package com.cynodor.account;

/**
 * 用户信息
 */

public class UserInfo {
    private String token;
    /**
     * Holds the table's id column as text, matching the String uid that UserDao writes.
     */
    private String id;
    private String phone;
    private String nickName;
    private String headLarge;
    private String headMiddling;
    private String headLittle;
    private String status;
    /**
     * Defaults to false. queryUserList sets it from the stored text, where anything but "true"
     * gives false.
     */
    private boolean login = false;
    /**
     * When filled by queryUserList, this holds the password after Crypto.decrypt, not the stored
     * column value.
     */
    private String password;
    private String loginType;
    /**
     * Holds the area code without its "+", because UserDao strips that sign before storing.
     */
    private String areaCode;

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String area_code) {
        this.areaCode = area_code;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String login_type) {
        this.loginType = login_type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nick_name) {
        this.nickName = nick_name;
    }

    public String getHeadLarge() {
        return headLarge;
    }

    public void setHeadLarge(String head_large) {
        this.headLarge = head_large;
    }

    public String getHeadMiddling() {
        return headMiddling;
    }

    public void setHeadMiddling(String head_middling) {
        this.headMiddling = head_middling;
    }

    public String getHeadLittle() {
        return headLittle;
    }

    public void setHeadLittle(String head_little) {
        this.headLittle = head_little;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }
}
