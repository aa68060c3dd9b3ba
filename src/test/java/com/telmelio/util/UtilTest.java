/*
 * Tests three helpers under Robolectric: conversion between dp and pixels by screen density,
 * SingleInvoker's rule of posting once until turned off, and VersionManager's comparison of the
 * version code stored in default shared preferences with the installed package's code.
 */
package com.telmelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpAndPixelConvertByDensity() {
        // xhdpi gives density 2, so 10 dp is 20 px and 30 px is 15 dp.
        assertEquals(20f, new Dp(10).toPixel(context), 0.001f);
        assertEquals(20f, Dp.toPixel(context, 10), 0.001f);
        assertEquals(15f, new Pixel(30).toDp(context), 0.001f);
        assertEquals(15f, Pixel.toDp(context, 30), 0.001f);
    }

    @Test
    public void singleInvokerPostsOnceUntilOff() {
        SingleInvoker invoker = new SingleInvoker(new Handler(Looper.getMainLooper()));
        // A one-element array lets the lambda change the count, since captured locals must be
        // effectively final.
        int[] runs = {0};
        Runnable r = () -> runs[0]++;
        assertFalse(invoker.isInvoked());
        // more calls than the counter's cap of 10
        for (int i = 0; i < 15; i++) invoker.singleInvoke(r);
        // idle() runs all messages posted to the main looper, so every one of the 15 calls had its
        // chance to run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
        assertTrue(invoker.isInvoked());

        // off() resets the invoker, so two more calls again give exactly one run.
        invoker.off();
        assertFalse(invoker.isInvoked());
        invoker.singleInvoke(r);
        invoker.singleInvoke(r);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs[0]);
    }

    @Test
    public void versionManagerComparesStoredAndInstalledCodes() {
        VersionManager first = new VersionManager(context);
        assertEquals(1, first.getPrefVersion());
        assertFalse(first.isVersionChange());

        // Raising the installed versionCode to 3 makes a newly built manager see an upgrade;
        // sync() then stores 3, ending the change.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).versionCode = 3;
        VersionManager upgraded = new VersionManager(context);
        assertTrue(upgraded.isVersionUp());
        assertTrue(upgraded.isVersionChange());
        upgraded.sync();
        assertEquals(3, upgraded.getPrefVersion());
        assertFalse(upgraded.isVersionChange());

        // The existing manager sees the 5 written straight to preferences, so the stored code is
        // not fixed at construction; 5 against the installed 3 is a change but not an upgrade.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("versionCode", 5).commit();
        assertTrue(upgraded.isVersionChange());
        assertFalse(upgraded.isVersionUp());
    }
}
