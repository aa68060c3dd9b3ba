/*
 * Holds a length in density-independent pixels and converts it to pixels by multiplying by the
 * display density of the given context; for example, 16 dp at density 2.0 gives 32.0 px.
 */
package com.telmelio.util;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class Dp {
    private float value;

    public Dp(float value){
        this.value = value;
    }

    public float toPixel(@NonNull Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return this.value * metrics.density;
    }

    public static float toPixel(@NonNull Context context, float value){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return value * metrics.density;
    }
}
