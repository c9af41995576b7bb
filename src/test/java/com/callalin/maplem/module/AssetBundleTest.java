/*
 * Exercises MapleUnityActivity's StartDownload, StartUnpack, StopDownload, SetProgress and
 * SendNotification against a local HTTP server and temporary folders. Results are judged by the
 * messages recorded in UnityPlayer.sent, the files written and the notifications posted. The
 * server answers from the served map and can hold one chosen path behind a latch, which keeps a
 * download in flight for as long as a test needs. Downloads and unpacking run on real background
 * threads, so await keeps idling the main looper and polling a condition. pack builds pack files
 * in the old and new layouts for the unpack tests.
 */
package com.callalin.maplem.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.callalin.npaccount.R;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Download, unpack and notifications, driven as the engine drives MapleUnityActivity. */
@RunWith(RobolectricTestRunner.class)
public class AssetBundleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Maps a request path to its response body, and a path with no entry gets a 404. It is
     * concurrent because server threads read it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counted down only once, it holds every request for the gated path until the test releases it
     * or 20 s pass.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * The path that waits on gate; volatile because server threads read it.
     */
    private volatile String gated = "";
    private ExecutorService pool;
    private HttpServer server;
    private ActivityController<MapleUnityActivity> controller;
    private MapleUnityActivity game;
    private String cache;
    private String root;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try {
                // The wait is bounded at 20 s, so a held request still finishes even if a test
                // never opens the gate.
                if (path.equals(gated)) gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) { }
            byte[] body = served.get(path);
            if (body == null) {
                // A length of -1 tells HttpServer that no body follows.
                ex.sendResponseHeaders(404, -1);
            } else {
                // The length is sent up front so the client knows the full size of the file.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        // A cached pool gives each request its own thread, so a held request does not block the
        // others.
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        cache = tmp.newFolder("cache").getPath();
        // The trailing slash lets tests build unpacked paths as root plus the entry name.
        root = tmp.newFolder("root").getPath() + "/";
        // The window starts focused, so no notifications are posted unless a test removes focus.
        controller = Robolectric.buildActivity(MapleUnityActivity.class).setup().windowFocusChanged(true);
        game = controller.get();
        // sent is filled from other threads, so it is cleared and read under its own lock.
        synchronized (UnityPlayer.sent) { UnityPlayer.sent.clear(); }
    }

    @After
    public void tearDown() {
        // Opening the gate first lets any held request end before the server stops.
        gate.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    // Three files land under path at the URL's path; one completion "0"
    @Test
    public void downloadFetchesEveryUrl() throws Exception {
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            // Sizes 200000, 200001 and 200002 add up to 600003, the total passed to StartDownload.
            served.put("/b/f" + i + ".bin", data(200_000 + i, i));
            urls[i] = url("/b/f" + i + ".bin");
        }
        assertTrue(game.StartDownload(urls, cache, 600_003, "Done", "Files ready", "{0}/{1}", 0));
        AssetBundleDownloader[] workers = game.downloaders;
        // Waits for every worker task to reach FINISHED, not just for the completion message.
        await(() -> finished(workers));

        for (int i = 0; i < 3; i++) {
            // Each file is written under cache at its URL's path, so /b/f0.bin becomes
            // cache/b/f0.bin.
            assertArrayEquals(served.get("/b/f" + i + ".bin"), Files.readAllBytes(new File(cache, "b/f" + i + ".bin").toPath()));
            // Exactly one finish message per file, carrying that URL's index in the array.
            assertEquals(1, count("Main.OnFinishCallback:" + i));
        }
        assertEquals(1, count("Main.OnDownloadCompleteCallback:0"));
        assertEquals(0, count("Main.OnErrorCallback:"));
        String write = first("Main.OnWriteCallback:");
        // A write message has the form index|number|number. Only the form is checked, because the
        // counts depend on how the reads were split.
        assertTrue(write, write.matches("Main.OnWriteCallback:[0-2]\\|\\d+\\|\\d+"));
    }

    @Test
    public void badUrlsReportErrorsAndTheRestStillDownload() throws Exception {
        served.put("/ok.bin", data(5000, 7));
        int closed;
        // Binds a free loopback port and closes it at once, so a connection there is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        // A 404 and a refused connection each give one IOException error. The third URL, index 2,
        // still finishes, and completion 0 is still sent once.
        String[] urls = {url("/missing.bin"), "http://127.0.0.1:" + closed + "/refused.bin", url("/ok.bin")};
        assertTrue(game.StartDownload(urls, cache, 5000, "Done", "Files ready", "{0}/{1}", 0));
        await(() -> count("Main.OnDownloadCompleteCallback:0") == 1);

        assertEquals(2, count("Main.OnErrorCallback:IOException"));
        assertEquals(1, count("Main.OnFinishCallback:2"));
        assertArrayEquals(served.get("/ok.bin"), Files.readAllBytes(new File(cache, "ok.bin").toPath()));
    }

    @Test
    public void secondStartIsRefusedAndStopDownloadCancels() throws Exception {
        served.put("/slow.bin", data(1000, 1));
        served.put("/fast.bin", data(1000, 2));
        // Holds the slow file's response so that the first batch stays running.
        gated = "/slow.bin";
        assertTrue(game.StartDownload(new String[]{url("/slow.bin")}, cache, 1000, "t", "m", "p", 0));
        AssetBundleDownloader[] first = game.downloaders;
        // Both the short and the long StartDownload are refused while a batch is running.
        assertFalse(game.StartDownload(new String[]{url("/fast.bin")}, cache, 1000, "t", "m", "p", 0));
        assertFalse(game.StartDownload(new String[]{url("/fast.bin")}, cache, 1000, new String[]{cache + "/x.pak"},
                new long[]{1}, root, "t", "m", "p", "u", 0));

        // StopDownload cancels the running worker, after which a new start is accepted.
        game.StopDownload();
        assertTrue(first[0].isCancelled());
        assertTrue(game.StartDownload(new String[]{url("/fast.bin")}, cache, 1000, "t", "m", "p", 0));
        await(() -> count("Main.OnDownloadCompleteCallback:0") == 1);
        // The gate opens only after the second batch has completed, so the cancelled worker ends
        // last and its late file must not be counted.
        gate.countDown();
        await(() -> finished(first));
        // the cancelled batch reports neither its file nor a completion
        assertEquals(1, count("Main.OnFinishCallback:"));
        assertEquals(1, count("Main.OnDownloadCompleteCallback:"));
    }

    // An old-format and a new-format pack, every entry under rootPath, lists, packs deleted
    @Test
    public void unpackBothFormats() throws Exception {
        // The old pack is named by its path with .table added. It is still old.pak that gets
        // deleted, and its name list is written as old.pak.table. The new pack is named plainly
        // and its list ends in .asset.
        File old = write("old.pak", pack(false, "common_a.bundle", "alpha", "xx_b.bundle", "bravo"));
        File neu = write("new.pak", pack(true, "data_c.bin", "charlie-data", "zz_d.txt", "d"));
        assertTrue(game.StartUnpack(new String[]{old.getPath() + ".table", neu.getPath()},
                new long[]{old.length(), neu.length()}, cache, root, "Unpacked", "Ready", "{0}/{1}", false));
        await(() -> count("Main.OnDownloadCompleteCallback:1") == 1);

        // An entry's prefix up to the first underscore is dropped (common_a.bundle becomes
        // a.bundle, zz_d.txt becomes d.txt), but data_ names keep it (data_c.bin).
        assertEquals("alpha", read(root + "a.bundle"));
        assertEquals("bravo", read(root + "b.bundle"));
        assertEquals("charlie-data", read(root + "data_c.bin"));
        assertEquals("d", read(root + "d.txt"));
        // Each list holds the original entry names, one per line, in pack order.
        assertEquals("common_a.bundle\nxx_b.bundle\n", read(root + "old.pak.table"));
        assertEquals("data_c.bin\nzz_d.txt\n", read(root + "new.pak.asset"));
        assertFalse(old.exists() || neu.exists());
        assertNull(game.unpacker);
        // Exactly one unpack message per pack, numbered from 1, then completion 1, and nothing
        // else.
        assertEquals(Arrays.asList("Main.OnUnpackCallback:1", "Main.OnUnpackCallback:2", "Main.OnDownloadCompleteCallback:1"), sent());
    }

    // long StartDownload with packs and no URLs only unpacks; escape refused, wrong size left alone
    @Test
    public void escapingNameIsRefusedAndWrongSizeIsLeft() throws Exception {
        // Under root, dat/../../x resolves to x directly in the temporary folder, outside root. It
        // is expected to be refused with an error naming both the pack and the entry.
        File escape = write("esc.pak", pack(true, "data_ok.bin", "ok", "dat/../../x", "evil"));
        // The size passed below is one more than this file's length, so this pack is expected to
        // be left untouched.
        File wrong = write("wrong.pak", pack(false, "xx_w.bin", "w"));
        // With null URLs and some packs, only unpacking runs, and it ends with completion 1.
        assertTrue(game.StartDownload(null, cache, 0, new String[]{escape.getPath(), wrong.getPath()},
                new long[]{escape.length(), wrong.length() + 1}, root, "t", "m", "p", "u", 0));
        await(() -> count("Main.OnDownloadCompleteCallback:1") == 1);

        assertEquals(1, count("Main.OnErrorCallback:Invalid filename in file:esc.pak name:dat/../../x"));
        assertFalse(new File(tmp.getRoot(), "x").exists());
        assertFalse(new File(root, "w.bin").exists());
        // Neither pack is deleted, and no unpack message is sent for either.
        assertTrue(escape.exists() && wrong.exists());
        assertEquals(0, count("Main.OnUnpackCallback:"));
    }

    // Long StartDownload: the pack downloads while the unpacker waits on its wrong size
    @Test
    public void downloadAndUnpackTogether() throws Exception {
        byte[] pak = pack(true, "common_e.bundle", "echo", "xx_f.bundle", "foxtrot");
        served.put("/p/first.bin", data(100, 3));
        served.put("/p/main.pak", pak);
        gated = "/p/main.pak";
        File local = new File(cache, "p/main.pak");
        local.getParentFile().mkdirs();
        // The local copy is 3 bytes short of the pack while the download of main.pak is held, so
        // its size does not match and unpacking has to wait.
        Files.write(local.toPath(), Arrays.copyOf(pak, pak.length - 3));

        // The total, 100 plus the pack length, covers both URLs. The pack's expected size is its
        // full length, and the final 1 comes with a completion of 1.
        assertTrue(game.StartDownload(new String[]{url("/p/first.bin"), url("/p/main.pak")}, cache, 100 + pak.length,
                new String[]{local.getPath()}, new long[]{pak.length}, root, "Done", "Ready", "{0}/{1}", "{0}/{1}", 1));
        await(() -> count("Main.OnFinishCallback:0") == 1);
        // The pause gives a running unpacker time to act, so the checks after it show that it
        // waited.
        Thread.sleep(300);
        assertFalse(new File(root, "e.bundle").exists());
        assertTrue(local.exists());

        // Once the gate opens, the download writes the full pack over the short copy, and
        // unpacking then goes ahead.
        gate.countDown();
        await(() -> count("Main.OnDownloadCompleteCallback:1") == 1);
        assertEquals("echo", read(root + "e.bundle"));
        assertEquals("foxtrot", read(root + "f.bundle"));
        assertFalse(local.exists());
        assertEquals(1, count("Main.OnUnpackCallback:1"));
        // With packs present, only completion 1 is sent, and both the downloaders and unpacker
        // fields are cleared at the end.
        assertEquals(0, count("Main.OnDownloadCompleteCallback:0"));
        assertNull(game.downloaders);
        assertNull(game.unpacker);
    }

    // Without focus progress and completion are posted on the app channel; with focus nothing
    @Test
    public void notificationsOnlyWithoutFocus() throws Exception {
        NotificationManager nm = game.getSystemService(NotificationManager.class);
        // Removing focus makes SetProgress post a notification.
        controller.windowFocusChanged(false);
        // The third argument is the maximum and the fourth the progress, so {0} shows 1 MB and {1}
        // shows 2 MB. The part before the bracket, trailing space included, becomes the title and
        // the bracketed part becomes the text.
        game.SetProgress(7, "{0:N0}/{1:N0} [2/5]", 2L << 20, 1L << 20);
        android.app.Notification n = shadowOf(nm).getNotification(7);
        assertEquals("com.callalin.maplem.module", n.getChannelId());
        assertEquals("1 MB/2 MB ", n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertEquals("[2/5]", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // The progress extras carry the raw byte counts, not the MB values.
        assertEquals(2 << 20, n.extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX));
        assertEquals(1 << 20, n.extras.getInt(NotificationCompat.EXTRA_PROGRESS));
        assertEquals(R.drawable.mapleicon_status, n.getSmallIcon().getResId());
        assertEquals(0xFFE67814, n.color);
        assertTrue(shadowOf(n.contentIntent).isImmutable());

        served.put("/n.bin", data(300_000, 5));
        // While unfocused, progress goes to a notification instead of write messages, and
        // completion posts the given title and text.
        assertTrue(game.StartDownload(new String[]{url("/n.bin")}, cache, 300_000, "Fetched", "1 file", "{0}/{1}", 1));
        await(() -> count("Main.OnDownloadCompleteCallback:0") == 1);
        assertEquals(0, count("Main.OnWriteCallback:"));
        List<String> titles = new ArrayList<>();
        for (android.app.Notification p : shadowOf(nm).getAllNotifications()) {
            titles.add(p.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) + "|" + p.extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
        }
        assertTrue(titles.toString(), titles.contains("Fetched|1 file"));

        controller.windowFocusChanged(true);
        // With focus restored, neither call adds a notification.
        int before = shadowOf(nm).size();
        game.SendNotification(9, "Done", "Ready");
        game.SetProgress(9, "{0}/{1}", 10, 5);
        assertEquals(before, shadowOf(nm).size());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] data(int size, int seed) {
        byte[] b = new byte[size];
        // The bytes depend on both index and seed, so the files differ and any misplaced byte is
        // caught.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /** Entries as AssetBundleUnPacker reads them; the new format's length is the whole pack's. */
    private static byte[] pack(boolean newFormat, String... entries) {
        // Each entry is a 4-byte little-endian name length, the UTF-8 name, a 4-byte little-endian
        // content length and then the content.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < entries.length; i += 2) {
            byte[] name = entries[i].getBytes(StandardCharsets.UTF_8);
            byte[] content = entries[i + 1].getBytes(StandardCharsets.UTF_8);
            body.writeBytes(le(4).putInt(name.length).array());
            body.writeBytes(name);
            body.writeBytes(le(4).putInt(content.length).array());
            body.writeBytes(content);
        }
        // The old layout is just the entries with no header.
        if (!newFormat) return body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The new layout has a header of six ASCII bytes, one byte of value 1 and an 8-byte
        // little-endian length.
        out.writeBytes("mApLeM".getBytes(StandardCharsets.US_ASCII));
        out.write(1);
        // 15 is the header size (6 + 1 + 8), so the length covers the whole pack. A 40-byte body,
        // for example, gives 55.
        out.writeBytes(le(8).putLong(15 + body.size()).array());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private File write(String name, byte[] bytes) throws Exception {
        File f = new File(cache, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * FINISHED covers completed and cancelled tasks alike.
     */
    private static boolean finished(AsyncTask<?, ?, ?>[] tasks) {
        for (AsyncTask<?, ?, ?> t : tasks) if (t.getStatus() != AsyncTask.Status.FINISHED) return false;
        return true;
    }

    private static List<String> sent() {
        // Copies under the lock so that filtering does not race with messages being added from
        // other threads.
        synchronized (UnityPlayer.sent) { return new ArrayList<>(UnityPlayer.sent); }
    }

    private static long count(String prefix) {
        return sent().stream().filter(m -> m.startsWith(prefix)).count();
    }

    private static String first(String prefix) {
        return sent().stream().filter(m -> m.startsWith(prefix)).findFirst().orElse("none");
    }

    /** Runs posted main-thread work until the condition holds; background work gets 20 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked only after each idle and poll, so a condition that becomes true
        // just at the end still passes.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out; sent " + sent(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
