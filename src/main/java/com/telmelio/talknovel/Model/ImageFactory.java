package com.telmelio.talknovel.Model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable resource downsampled by a power of two toward the requested size.
 */
public class ImageFactory {
    public static Bitmap decodeResource(Context context, int id,int width, int height) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Resources resources = context.getResources();
            // Bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            int rw = 0;
            int rh = 0;
            BitmapFactory.decodeResource(resources, id, options);

            // Images smaller than the target in either dimension are decoded unsampled.
            if (options.outWidth >= width && options.outHeight >= height){
                // Compares along the axis with the larger scale ratio, so the limiting side is
                // used for sampling.
                if((float)width / options.outWidth > (float)height / options.outHeight) {
                    rw = options.outWidth;
                    rh = width;
                } else {
                    rw = options.outHeight;
                    rh = height;
                }
                // largest power-of-two sample size that keeps the image at least the requested size
                int var = 1;
                // Example: outHeight 800 against height 300 gives 400, 200 with var 4, stepped
                // back to 2, yielding 400 high.
                while (rw > rh) {
                    rw /= 2;
                    var *= 2;
                }
                if(var != 1) {
                    var /= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = var;




                return BitmapFactory.decodeResource(resources, id, options);
            } else {
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(resources, id, options);
            }
    }
}
