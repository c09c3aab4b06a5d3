/*
 * Holds one mutable string, null until setContent stores a value.
 */
package com.cynodor.account;

public class ContentHolder {
    private String content;

    public String getContent(){
        return content;
    }

    public void setContent(String content){
        this.content = content;
    }
}
