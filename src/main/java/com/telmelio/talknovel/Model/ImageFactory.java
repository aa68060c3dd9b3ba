/*
 * Decodes an app resource into a Bitmap sampled down toward a requested width and height, in the
 * same two passes as Image.createBitmap: a bounds-only decode, a power-of-two sample size chosen
 * from the governing side, then the real decode.
 */
package com.telmelio.talknovel.Model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageFactory {
    /**
     * Resources smaller than the request on either side come back at full size; nothing is cached,
     * so each call decodes the resource again.
     */
    public static Bitmap decodeResource(Context context, int id,int width, int height) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Resources resources = context.getResources();
            options.inJustDecodeBounds = true;
            int sourceLength = 0;
            int targetLength = 0;
            BitmapFactory.decodeResource(resources, id, options);

            if (options.outWidth >= width && options.outHeight >= height){
                // Example: 300 by 300 requested from 600 by 800 compares 0.5 with 0.375, so width
                // governs and the loop runs on 600 against 300.
                if((float)width / options.outWidth > (float)height / options.outHeight) {
                    sourceLength = options.outWidth;
                    targetLength = width;
                } else {
                    sourceLength = options.outHeight;
                    targetLength = height;
                }
                // largest power-of-two sample size that keeps the image at least the requested size
                int sampleSize = 1;
                // Example: outHeight 800 against height 300 gives 400, 200 with sampleSize 4,
                // stepped back to 2, yielding 400 high.
                while (sourceLength > targetLength) {
                    sourceLength /= 2;
                    sampleSize *= 2;
                }
                if(sampleSize != 1) {
                    sampleSize /= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;




                return BitmapFactory.decodeResource(resources, id, options);
            } else {
                // Turning off inJustDecodeBounds makes this call return pixels instead of only
                // filling the bounds.
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(resources, id, options);
            }
    }
}
