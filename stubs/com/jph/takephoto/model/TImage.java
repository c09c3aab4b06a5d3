// Stands in for TImage of the TakePhoto library: one picked image.
package com.jph.takephoto.model;

public class TImage {
    private final String originalPath;
    private final String compressPath;

    public TImage(String originalPath, String compressPath) {
        this.originalPath = originalPath;
        this.compressPath = compressPath;
    }

    /** The picked image, copied into the app's cache dir. */
    public String getOriginalPath() {
        return originalPath;
    }

    /** The compressed copy; the original when no compression was asked for. */
    public String getCompressPath() {
        return compressPath;
    }
}
