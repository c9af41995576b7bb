/*
 * Starts the game activity after an SDK reset and checks that the service id comes from the
 * manifest settings. It then registers a callback with the lifecycle manager and starts two more
 * activities. The callback must hear each of those activities created exactly once, so a second
 * start of the SDK that registered its hooks again would show up as duplicates.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.callalin.core.android.NXPActivityLifecycleCallbackAdapter;
import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.maplem.module.MapleUnityActivity;
import com.callalin.platform.NXPFinalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's first activity starts the SDK once: settings from the manifest, and callbacks added
 * to the lifecycle manager hear every later activity exactly once.
 */
@RunWith(RobolectricTestRunner.class)
public class NPAccountTest {
    @Test
    public void gameStartStartsSdkOnce() {
        // Clears SDK state, so this first game activity is the one that starts the SDK.
        NXPFinalizer.finalizeAll();
        Robolectric.setupActivity(MapleUnityActivity.class);
        assertEquals("1000", NXPApplicationConfigManager.getInstance().getServiceId());

        final List<String> created = new ArrayList<>();
        NXPActivityLifecycleCallbackAdapter callback = new NXPActivityLifecycleCallbackAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                created.add(activity.getClass().getSimpleName());
            }
        };
        NXPActivityLifecycleCallbackManager.getInstance().addActivityLifecycleCallbacks(callback);
        try {
            // A second game activity and a plain Activity each add one entry; a doubled name would
            // mean the lifecycle callbacks were forwarded twice.
            Robolectric.setupActivity(MapleUnityActivity.class);
            Robolectric.setupActivity(Activity.class);
        } finally {
            // Removed in finally so the callback does not stay registered in the shared manager
            // for later tests.
            NXPActivityLifecycleCallbackManager.getInstance().removeActivityLifecycleCallbacks(callback);
        }
        assertEquals("[MapleUnityActivity, Activity]", created.toString());
    }
}
