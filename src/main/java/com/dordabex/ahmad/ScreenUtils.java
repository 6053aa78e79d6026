package com.dordabex.ahmad;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen measurements for layouts that are designed for a fixed width. */
public class ScreenUtils {

    /** The width, in dp, that the layouts are designed for. */
    public static final int LAYOUT_WIDTH_DP = 600;

    /** Return the width in pixels that the layouts are designed for. */
    public static int getLayoutWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(LAYOUT_WIDTH_DP * metrics.density);
    }

    /** Return true if the screen is wider than the width the layouts are designed for. */
    public static boolean isWideLayout(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > getLayoutWidth(context);
    }
}
