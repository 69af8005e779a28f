package com.quariria.customer.widget;

/**
 * Settings of one photo pick. The tag names the files the pick writes, so each photo slot of a
 * screen keeps its own file.
 */
public class CropConfig {

    public boolean cropEnabled = true;
    public boolean compressEnabled = true;
    /**
     * Size of the crop output and the bound the compression samples down to, in pixels.
     */
    public int outputWidth = 800;
    public int outputHeight = 800;
    /**
     * JPEG quality of the compressed copy, 0-100.
     */
    public int quality = 80;

    private final CropCallback callback;
    private String tag;

    public CropConfig(CropCallback callback, String tag) {
        this.callback = callback;
        this.tag = tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    String getTag() {
        return tag;
    }

    CropCallback getCallback() {
        return callback;
    }
}
