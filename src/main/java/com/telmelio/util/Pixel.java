/*
 * Converts a whole-pixel length to density-independent pixels by dividing by the display density.
 * The int is divided by a float, so 45 px at density 1.5 gives 30.0 dp with no truncation.
 */
package com.telmelio.util;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class Pixel {
    private int value;

    public Pixel(int value){
        this.value = value;
    }

    public float toDp(@NonNull Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return this.value / metrics.density;
    }

    public static float toDp(@NonNull Context context, int value){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return value / metrics.density;
    }
}
