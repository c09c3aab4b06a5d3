// Stands in for TResult of the TakePhoto library: the images of one pick.
package com.jph.takephoto.model;

import java.util.List;

public class TResult {
    private final List<TImage> images;

    public TResult(List<TImage> images) {
        this.images = images;
    }

    public List<TImage> getImages() {
        return images;
    }

    /** The first image. */
    public TImage getImage() {
        return images.get(0);
    }
}
