package kr.co.callalin.mdev.android.view.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that swallows repeated clicks: a click within MIN_CLICK_INTERVAL_MS of the
 * last one it passed on is dropped, so a double tap does not run the action twice.
 */
public abstract class NXClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL_MS = 500;

    /**
     * -1 means nothing has passed yet, so the first click always runs.
     */
    private long lastClickTime = -1;

    protected abstract void onSwallowClick(View v);

    @Override
    public final void onClick(View v) {
        // elapsedRealtime is not moved by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        // Only clicks that pass reset the time. With taps at 0, 300 and 600 ms, the taps at 0 and
        // 600 run and the one at 300 is dropped.
        lastClickTime = now;
        onSwallowClick(v);
    }
}
