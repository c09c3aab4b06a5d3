// Stands in for TakePhotoOptions of the TakePhoto library: how images are picked.
package com.jph.takephoto.model;

public class TakePhotoOptions {
    private boolean correctImage;

    private TakePhotoOptions() {
    }

    /** Turns images upright from their EXIF orientation. */
    public boolean isCorrectImage() {
        return correctImage;
    }

    public static class Builder {
        private final TakePhotoOptions options = new TakePhotoOptions();

        /** Picks always go through the system gallery here, so this is not kept. */
        public Builder setWithOwnGallery(boolean withOwnGallery) {
            // The argument is dropped here, unlike TakePhoto, where true sends picks to its own
            // gallery.
            return this;
        }

        public Builder setCorrectImage(boolean correctImage) {
            options.correctImage = correctImage;
            return this;
        }

        public TakePhotoOptions create() {
            return options;
        }
    }
}
