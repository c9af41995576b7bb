package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast at the given gravity; 0 leaves it where the system puts toasts.
 */
public class NXToast {

    public static Toast makeText(Context context, CharSequence text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        // With gravity 0 the system placement is kept. Otherwise the offsets are 0, so the toast
        // sits right at that edge.
        if (gravity != 0) {
            toast.setGravity(gravity, 0, 0);
        }
        return toast;
    }
}
