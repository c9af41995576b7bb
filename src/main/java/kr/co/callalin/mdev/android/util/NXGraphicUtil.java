/*
 * Converts dp to device pixels by the context's display density, rounded to the nearest whole
 * pixel; for example, 10 dp at density 1.5 gives 15.
 */
package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts sizes between density-independent and device pixels.
 */
public class NXGraphicUtil {

    public static int dipToPix(Context context, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }
}
