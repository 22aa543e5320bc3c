/*
 * dp2px multiplies by the display density and px2sp divides by scaledDensity; at density 2, 10 dp
 * gives 20 px.
 */
package com.galrivio.gameppmonitor.util;

import android.content.Context;

public class DimenUtil {
    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float px2sp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
