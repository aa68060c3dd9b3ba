/*
 * Holds a picture attached to a content row as a content uri string and decodes it into a Bitmap
 * kept on the object. The one-argument getBitmap decodes at full size, while the sized variant
 * samples down by a power of two as Image.createBitmap does. Once the field is set, both return
 * the kept bitmap whatever size is asked for, and destroy recycles it.
 */
package com.telmelio.talknovel.Model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.FileDescriptor;
import java.io.IOException;

@Table(name = "pictures")
public class Picture extends Model {
    @Column(name = "content", onDelete = Column.ForeignKeyAction.CASCADE)
    public Content content;
    @Column(name = "uri")
    public String uri;
    /**
     * Not a column; shared by both getBitmap variants, so whichever one fills it first decides
     * what later calls of either one get.
     */
    public Bitmap bitmap = null;

    public Picture() {}
    public Picture(Uri uri) { this.uri = uri.toString(); }

    /**
     * As in Image.getUri: on KitKat and later it takes persistable read and write access before
     * returning the parsed uri.
     */
    public Uri getUri(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            context.getContentResolver().takePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return Uri.parse(uri);
    }

    /**
     * Decodes once and keeps the result; if opening the uri fails it returns null and leaves
     * bitmap unset, so a later call tries again.
     */
    public Bitmap getBitmap(Context context) {
        if(bitmap == null) {
            ParcelFileDescriptor parcelFileDescriptor;

            try {
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(this.getUri(context), "r");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            this.bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.bitmap;
    }

    /**
     * The width and height matter only on the first decode that fills the field; after that the
     * kept bitmap is returned unchanged.
     */
    public Bitmap getBitmap(Context context,int width,int height) {
        if(bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            ParcelFileDescriptor parcelFileDescriptor;

            try {
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(this.getUri(context), "r");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            options.inJustDecodeBounds = true;
            int sourceLength = 0;
            int targetLength = 0;
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

            // Only an image at least the requested size in both directions is sampled and kept on
            // the object.
            if (options.outWidth >= width && options.outHeight >= height){
                // Example: 400 by 400 requested from 1200 by 900 compares 0.333 with 0.444, so
                // height governs: 900 halves to 450 then 225 with sampleSize 4, stepped back to 2.
                if((float)width / options.outWidth > (float)height / options.outHeight) {
                    sourceLength = options.outWidth;
                    targetLength = width;
                } else {
                    sourceLength = options.outHeight;
                    targetLength = height;
                }
                // largest power-of-two sample size that keeps the image at least the requested size
                int sampleSize = 1;
                // Example: width 1200 against 400 halves to 600, 300 with sampleSize 4, stepped back
                // to 2, giving 600 wide.
                while (sourceLength > targetLength) {
                    sourceLength /= 2;
                    sampleSize *= 2;
                }
                if(sampleSize != 1) {
                    sampleSize /= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                this.bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // smaller images are returned without being cached
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }
        }
        return this.bitmap;
    }

    /**
     * Must follow a getBitmap call that set bitmap; once recycled, the bitmap's pixels are freed
     * and it can no longer be drawn.
     */
    public void destroy() {
        this.bitmap.recycle();
    }
}
