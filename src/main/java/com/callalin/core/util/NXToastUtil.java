/*
 * Shows a short text message on screen at once.
 */
package com.callalin.core.util;

import android.content.Context;
import android.widget.Toast;

public class NXToastUtil {

    public static void show(Context context, String message, int duration) {
        // duration is passed on as given, normally Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(context, message, duration).show();
    }
}
