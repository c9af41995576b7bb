/*
 * Drives push messages through the broadcast receiver and the service it starts, then checks which
 * of three routes each one takes. A message reaches Unity as JSON while the game is on screen,
 * becomes a system notification when the screen is off, or is only logged when it comes from
 * Google. setUp makes the game the top running task and empties UnityPlayer.sent, which the tests
 * read only through a copy taken under its lock. push() delivers a broadcast the way the client
 * does, and await from StreamingTest polls until the results show up.
 */
package com.callalin.maplem.module;

import static com.callalin.maplem.module.StreamingTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A push broadcast reaches GcmBroadcastReceiver, then GcmIntentService routes it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MapleUnityActivity game;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(MapleUnityActivity.class);
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric reports no running tasks by default, so one task with MapleUnityActivity on
        // top is added and any lookup of running tasks finds the game; the background test then
        // changes only the screen state.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(game, MapleUnityActivity.class);
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        // The list is static and outlives each test, so it is cleared here while holding the same
        // lock that unity() takes.
        synchronized (UnityPlayer.sent) {
            UnityPlayer.sent.clear();
        }
    }

    @Test
    public void pushInTheForegroundGoesToUnity() throws Exception {
        // The screen is left on, so together with the top task from setUp this push takes the
        // foreground route.
        push(new Intent().putExtra("message", "Guild war starts").putExtra("msgType", "3")
                .putExtra("meta", "{\"guild\":7}"));
        await(() -> !unity().isEmpty());
        String sent = unity().get(0);
        assertTrue(sent, sent.startsWith("NPAccount.OnReceiveNotification:"));
        // The string sent to Unity is a prefix ending at the first colon followed by a JSON
        // payload, and substring(indexOf(':') + 1) keeps only the payload.
        JSONObject json = new JSONObject(sent.substring(sent.indexOf(':') + 1));
        assertEquals("Guild war starts", json.getString("message"));
        assertEquals("3", json.getString("msgType"));
        // meta arrives as a string extra but is read back as a nested object, so valid JSON in
        // meta is embedded as JSON; the local push test shows that text which is not JSON is kept
        // as a plain string.
        assertEquals(7, json.getJSONObject("meta").getInt("guild"));
    }

    @Test
    public void pushInTheBackgroundBecomesANotification() throws Exception {
        // Turning the screen off is the only change from the foreground test, and it alone moves
        // the message into a notification.
        shadowOf((PowerManager) game.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        push(new Intent().putExtra("message", "Your boss is ready"));
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        android.app.Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Game", n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertEquals("Your boss is ready", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // The notification's content intent must be an immutable PendingIntent.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void messageFromGoogleIsOnlyLogged() throws Exception {
        push(new Intent().putExtra("CMD", "RST_FULL").putExtra("from", "google.com/iid"));
        // Waiting for the "Received:" line shows the service has handled this push; without the
        // wait, the empty checks below would pass before anything had run.
        await(() -> ShadowLog.getLogsForTag("GCM Demo").stream().anyMatch(l -> l.msg.startsWith("Received:")));
        assertTrue(ShadowLog.getLogsForTag("GCM Demo").stream().anyMatch(l -> l.msg.equals("Messsage from google")));
        assertTrue(unity().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void localPushTakesTheSameTwoRoutes() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("message", "Daily reward");
        extras.putString("meta", "not json");
        extras.putBoolean("isLocalPush", true);
        // onLocalPush is called directly, skipping the receiver and the service, and its output is
        // read at once without await, so this route runs synchronously.
        GcmIntentService.onLocalPush(game, extras);
        JSONObject json = new JSONObject(unity().get(0).substring(unity().get(0).indexOf(':') + 1));
        assertEquals("not json", json.getString("meta"));
        assertTrue(json.getBoolean("isLocalPush"));

        shadowOf((PowerManager) game.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        GcmIntentService.onLocalPush(game, extras);
        // The same extras with the screen off add nothing to Unity, which still holds the single
        // entry from the first call, and post one notification instead.
        assertEquals(1, unity().size());
        assertEquals("Daily reward", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
    }

    /** Delivers a push as Google's client does, and runs the service the receiver starts. */
    private void push(Intent extras) {
        // The test's extras are copied onto an intent with the RECEIVE action that GCM delivers.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras);
        game.sendOrderedBroadcast(push, null);
        // Idling the main looper runs the receiver; Robolectric only records the service it
        // starts, so the next lines check its class and run it by hand with flags 0 and start id
        // 1.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, start).create().startCommand(0, 1);
    }

    /**
     * Returns a copy taken under the lock, so callers can index it and check its size while the
     * service may still be adding entries.
     */
    private static List<String> unity() {
        synchronized (UnityPlayer.sent) {
            return new ArrayList<>(UnityPlayer.sent);
        }
    }
}
