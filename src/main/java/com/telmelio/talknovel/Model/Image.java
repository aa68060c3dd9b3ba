/*
 * Holds an image attached to a character as a content uri string and decodes it into a Bitmap
 * scaled near a requested size. getBitmap keeps the last decoded bitmap with the width and height
 * it was made for, and decodes again only when asked for a different size. createBitmap first
 * reads only the image bounds, then picks a power-of-two sample size so the decoded image stays at
 * least as large as the request along the governing side, and decodes with it. Images smaller than
 * the request on either side are decoded at full size.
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

@Table(name = "images")
public class Image extends Model {
    @Column(name = "character", onDelete = Column.ForeignKeyAction.CASCADE)
    public Character character;
    @Column(name = "uri")
    public String uri;
    /**
     * Not a column; it lives only as long as this object, so an Image freshly loaded by a query
     * starts with no cached bitmap.
     */
    public Bitmap bitmap = null;

    /**
     * Size the cached bitmap was decoded for; 0 until the first getBitmap call.
     */
    private int cacheWidth = 0;
    private int cacheHeight = 0;

    public Image() {}
    public Image(Uri uri) { this.uri = uri.toString(); }

    /**
     * On KitKat and later, asks the content resolver to keep read and write access to the uri
     * across restarts, then returns the parsed uri; this runs on every decode.
     */
    public Uri getUri(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            context.getContentResolver().takePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return Uri.parse(uri);
    }

    /**
     * Example: a call at 200 by 200 decodes and caches; a repeat at 200 by 200 returns the same
     * bitmap; a call at 100 by 100 decodes again and replaces it. A failed decode leaves bitmap
     * null, so the next call tries again.
     */
    public Bitmap getBitmap(Context context,int width, int height) {
        if(bitmap == null) {
            this.cacheWidth = width;
            this.cacheHeight = height;
            this.bitmap = createBitmap(context,width,height);
        } else if (this.cacheWidth != width || this.cacheHeight != height) {
            this.cacheWidth = width;
            this.cacheHeight = height;
            this.bitmap = createBitmap(context,width,height);
        }
        return this.bitmap;
    }

    private Bitmap createBitmap(Context context,int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        ParcelFileDescriptor parcelFileDescriptor;

        try {
            // Any failure opening the uri makes the method return null before decoding.
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(this.getUri(context), "r");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        int sourceLength = 0;
        int targetLength = 0;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        System.out.println("wi:"+context.getClass());
        System.out.println("width:"+width +"   height:"+height);
        System.out.println("outWidth:"+options.outWidth+"   outHeight:"+options.outHeight);
        // Sampling applies only when the source is at least as large as the request in both
        // directions.
        if (options.outWidth >= width && options.outHeight >= height){
            // The side with the larger target-to-source ratio must shrink least, so it governs;
            // example: 200 by 100 requested from 1000 by 1000 compares 0.2 with 0.1 and picks
            // width.
            if((float)width / options.outWidth > (float)height / options.outHeight) {
                sourceLength = options.outWidth;
                targetLength = width;
            } else {
                sourceLength = options.outHeight;
                targetLength = height;
            }
            // largest power-of-two sample size that keeps the image at least the requested size
            int sampleSize = 1;
            // Example: source width 1000 against target 200 halves to 500, 250, 125 with
            // sampleSize reaching 8, then is stepped back to 4, giving 250 wide, still at least 200.
            while (sourceLength > targetLength) {
                sourceLength /= 2;
                sampleSize *= 2;
            }
            // A source already equal to the target skips the loop, leaving sampleSize at 1 so the
            // image decodes at full size.
            if(sampleSize != 1) {
                sampleSize /= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            try {
                // The descriptor is closed after the decode in both branches; a failed close is
                // only printed.
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        } else {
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
}
