/*
 * Covers screen-capture streaming from the game. StartStreaming asks for capture permission, and
 * the activity result either starts DisplayService with the URL or starts nothing; the service
 * then connects out over RTMP. A loopback ServerSocket plays the remote end, so a test can see a
 * connection arrive, see none within a timeout, or have it refused once the socket is closed.
 * Outcomes are read from toasts, the status notification, DisplayService.isStreaming and the
 * services the application recorded as started or stopped. The static await here is also used by
 * PushTest.
 */
package com.callalin.maplem.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.callalin.npaccount.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

/** The game asks for screen capture, the approved result starts DisplayService, which streams. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private MapleUnityActivity game;
    private ServerSocket server;
    private ServiceController<DisplayService> service;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port, a backlog of 1 holds the single connection a test expects,
        // and binding to loopback keeps the socket on the machine.
        server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        game = Robolectric.setupActivity(MapleUnityActivity.class);
        game.InitRtmpDisplay();
    }

    @After
    public void tearDown() throws Exception {
        // service is null when a test never started the service or already destroyed it, so
        // destroy runs at most once.
        if (service != null) service.destroy();
        server.close();
    }

    @Test
    public void streamsToTheUrlUntilStopped() throws Exception {
        approve("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/key");
        server.setSoTimeout(5000);
        // accept blocks for up to five seconds waiting for the service to connect, and fails the
        // test with SocketTimeoutException if it does not.
        Socket peer = server.accept();
        await(() -> "Connection success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Stream started", statusText());
        assertTrue(DisplayService.isStreaming());
        // The running service's foreground notification must use the status icon.
        assertEquals(R.drawable.mapleicon_status,
                shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

        // StopStreaming only requests the stop, which Robolectric records without destroying
        // anything, so the test destroys the service itself and nulls the field so that tearDown
        // skips it.
        game.StopStreaming();
        assertEquals(DisplayService.class.getName(),
                shadowOf(game.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        peer.setSoTimeout(5000);
        // A read of -1 means the service closed its end of the connection when it was destroyed.
        assertEquals(-1, peer.getInputStream().read());
        assertFalse(DisplayService.isStreaming());
        assertEquals("Stream stopped", statusText());
    }

    @Test
    public void deniedCaptureStartsNothing() {
        game.StartStreaming("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/key");
        ShadowActivity.IntentForResult ask = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(179, ask.requestCode);
        // A cancelled result with an empty intent must leave no started service.
        shadowOf(game).receiveResult(ask.intent, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(game.getApplication()).getNextStartedService());
    }

    @Test
    public void nonRtmpUrlIsNotPrepared() throws Exception {
        // Only the scheme differs from the streaming test, and the service logs the refusal under
        // its tag.
        approve("http://127.0.0.1:" + server.getLocalPort() + "/live/key");
        assertTrue(ShadowLog.getLogsForTag("MapleM-DisplayService").stream()
                .anyMatch(l -> l.msg.equals("url is not RTMP")));
        // Half a second without a connection counts as proof that none was made; the expected
        // timeout is caught and ignored.
        server.setSoTimeout(500);
        try {
            server.accept();
            throw new AssertionError("a non-rtmp URL was streamed to");
        } catch (SocketTimeoutException expected) {
        }
        // isStreaming is polled rather than asserted once, which gives the service time to settle.
        await(() -> !DisplayService.isStreaming());
    }

    @Test
    public void refusedConnectionStopsTheService() throws Exception {
        int closedPort = server.getLocalPort();
        // Closing the listener first leaves nothing accepting on that port, so the service's
        // connection attempt is refused.
        server.close();
        approve("rtmp://127.0.0.1:" + closedPort + "/live/key");
        await(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Stream connection failed", statusText());
        assertFalse(DisplayService.isStreaming());
        assertEquals(DisplayService.class.getName(),
                shadowOf(game.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** StartStreaming, the user approves capture, and the service the activity starts runs. */
    private void approve(String url) {
        game.StartStreaming(url);
        ShadowActivity.IntentForResult ask = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(179, ask.requestCode);
        // RESULT_OK with an intent carrying the action capture is the approval the activity
        // receives.
        shadowOf(game).receiveResult(ask.intent, Activity.RESULT_OK, new Intent("capture"));
        Intent start = shadowOf(game.getApplication()).getNextStartedService();
        // The started service must carry the URL unchanged in the endPoint extra.
        assertEquals(url, start.getStringExtra("endPoint"));
        service = Robolectric.buildService(DisplayService.class, start).create().startCommand(0, 1);
    }

    private String statusText() {
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification is posted under id 123456; the method returns null when none is
        // posted, and String.valueOf turns missing text into the string "null".
        android.app.Notification n = shadowOf(nm).getNotification(123456);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
    }

    /** Waits for work on other threads, running what they post to the main looper. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is five seconds; each pass idles the main looper so that toasts and
        // notifications posted from other threads run, then sleeps 20 ms before checking again.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
