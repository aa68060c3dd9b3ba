package com.telmelio.imageutil;

import android.graphics.Bitmap;

public class BitmapUtility {

    /**
     * The height that keeps width:height when the width is scaled to scaleWidth.
     */
    public static int scaledHeight(int scaleWidth, int width, int height) {
        // The long product keeps height * scaleWidth from overflowing int. For example, 300x200
        // scaled to 150 wide gives 100. A width of 0 throws ArithmeticException.
        return (int) ((long) height * scaleWidth / width);
    }

    public static Bitmap resizeTo(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
