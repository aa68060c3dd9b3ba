/*
 * Holds the settings for one capture and is made only through Builder. The save directory and file
 * name are given up front, while background colour, scale width and header are optional and stay
 * null until set. Each has*() method reports whether its optional value was set.
 */
package com.telmelio.imageutil;

import android.graphics.Bitmap;

public class CaptureConfig {

    private final String saveDir;
    private final String filename;
    private String backgroundColor;
    /**
     * Boxed so that null can mean no width was set.
     */
    private Integer scaleWidth;
    private Bitmap header;

    private CaptureConfig(Builder builder) {
        this.saveDir = builder.saveDir;
        this.filename = builder.filename;
        this.backgroundColor = builder.backgroundColor;
        this.scaleWidth = builder.scaleWidth;
        this.header = builder.header;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getFilename() {
        return filename;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public boolean hasBackgroundColor() {
        return backgroundColor != null;
    }

    /**
     * Unboxes scaleWidth, so call it only when hasScaleWidth() is true; otherwise unboxing null
     * throws NullPointerException.
     */
    public int getScaleWidth() {
        return scaleWidth;
    }

    public boolean hasScaleWidth() {
        return scaleWidth != null;
    }

    public boolean hasHeader() {
        return header != null;
    }

    public Bitmap getHeader() {
        return header;
    }

    public static class Builder {

        private final String saveDir;
        private final String filename;
        private String backgroundColor;
        // null until set, so that hasScaleWidth() reports an unset width
        private Integer scaleWidth;
        private Bitmap header;

        public Builder(String saveDir, String filename) {
            this.saveDir = saveDir;
            this.filename = filename;
        }

        /**
         * The colour string is later read by Color.parseColor in the capture task.
         */
        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setScaleWidth(int scaleWidth) {
            this.scaleWidth = scaleWidth;
            return this;
        }

        /**
         * Passed to the capture task as a header image drawn above the rows.
         */
        public Builder setHeader(Bitmap bitmap) {
            this.header = bitmap;
            return this;
        }

        public CaptureConfig build() {
            return new CaptureConfig(this);
        }
    }
}
