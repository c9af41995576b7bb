package kr.co.callalin.android.sns;

import android.os.Bundle;

/**
 * Receives the result of a sign-in provider call; the bundle carries the NPAuthPlugin KEY_ values.
 */
public interface NPAuthListener {
    /**
     * The Arena verification dialog reports 90203 for close and 90204 for back.
     */
    void onResult(int code, String msg, Bundle bundle);
}
