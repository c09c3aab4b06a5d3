/*
 * Holds an image's url, width and height, all set once in the constructor; only the url has a
 * getter.
 */
package com.cynodor.bean;

/**
 * An image of the preview, by its url and size.
 */
public class ImageInfo {
    private String url;
    private int width;
    private int height;

    public ImageInfo(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }
}
