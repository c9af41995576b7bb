package kr.co.callalin.mdev.android.util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Facts about the device's display.
 */
public class NXDeviceUtil {

    /**
     * The width in pixels of the display the window manager shows on, in its current orientation.
     */
    public static int getScreenWidth(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The width follows rotation: in landscape it is the longer side.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
