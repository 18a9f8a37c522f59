/*
 * Reads the display size in pixels to tell the portrait width from a wider, landscape-like layout.
 */
package com.velnefen.songs.zahrahits;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * The device's portrait width in pixels: the smaller side of the display.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True when the display is now wider than its portrait width, as in landscape.
     */
    public static boolean isAdaptiveGrid(Context context) {
        // A 1080 by 1920 display held sideways has widthPixels 1920, above 1080, so this is true.
        // Upright, or on a square display, it is false.
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
