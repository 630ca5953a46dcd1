package com.selvitra.deeplog;

import android.content.Context;

/**
 * Small helpers shared by the UI classes.
 */
public class Utils {

    /**
     * Converts density-independent pixels to pixels for the context's display.
     */
    public static float dp2px(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
