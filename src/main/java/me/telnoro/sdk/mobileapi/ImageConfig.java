/*
 * Groups image output settings: size, type, quality and whether overlays are kept separate.
 */
package me.telnoro.sdk.mobileapi;

import android.util.Size;

public class ImageConfig {
    Size size;
    String type;
    int quality;
    boolean separateOverlays;

    /**
     * Leaves every field at its Java default.
     */
    public ImageConfig() { }

    public ImageConfig(Size size, String type, int quality, boolean separateOverlays) {
        this.size = size;
        this.type = type;
        this.quality = quality;
        this.separateOverlays = separateOverlays;
    }
}
