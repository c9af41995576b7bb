/*
 * Exercises the analytics entry point end to end against an NxLogCollector, whose fields set the
 * storage capacity, the periods, the intake status and whether collection is on, and which records
 * what it receives. Each test initializes a session, writes logs through NxAnalytics and then
 * checks the local SQLite tables or the collector. sync() waits for the message handler thread,
 * and await() polls for work done by the scheduled workers. Some tests run NxLogSendWorker or
 * NxLogSummaryWorker directly so that sending happens at a known moment.
 */
package com.callalin.nexonanalyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.callalin.collector.NxLogCollector;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Initialize, log, send and period through the public entry, against the collector stand-in,
 * then the faults.
 */
@RunWith(RobolectricTestRunner.class)
public class NxAnalyticsTest {
    private NxLogCollector collector;

    @Before
    public void setUp() throws Exception {
        collector = new NxLogCollector();
        NxAnalytics.setCollectorAddress(collector.getAddress());
        // A domain set with high priority by an earlier test mode run would outrank this collector.
        NxLogSendWorker.priorityLevel = 0;
    }

    @After
    public void tearDown() throws Exception {
        // A new session the collector stops schedules nothing, so no worker outlives the test.
        collector.nxlogFlag = false;
        // The sync makes sure the handler has processed this re-initialization before the
        // collector is closed.
        NxAnalytics.initialize(RuntimeEnvironment.getApplication(), null);
        sync();
        collector.close();
    }

    @Test
    public void a1_initializeStoresLogSyncsTimeAndSchedulesWorkers() throws Exception {
        // The capacity of 7 is later read back from the database, which proves the configuration
        // came from the collector.
        collector.storageCapacity = 7;
        long before = System.currentTimeMillis();
        start();
        JsonObject init = rows("initialize").get(0);
        assertEquals("player-1", init.getAsJsonObject("body").get("user_id").getAsString());
        assertEquals("127.0.0.1:" + collector.getAddress().split(":")[2], NxLogSendWorker.logSendHostUri);
        try (Cursor c = db("SELECT base_time, time_sync FROM log_common_info WHERE log_key = ?",
                NxLogInfo.getInstance().getCurrentLogKey())) {
            assertTrue(c.moveToFirst());
            // base_time must fall within a second either side of the test run, and time_sync must
            // be stored as 1.
            assertTrue(c.getLong(0) >= before - 1000 && c.getLong(0) <= System.currentTimeMillis() + 1000);
            assertEquals(1, c.getInt(1));
        }
        // config (storage capacity from the collector) and snapshot ran as scheduled
        assertEquals(7, NxDatabase.getInstance().getStorageLimitCount());
        assertEquals(1, rows("NXLog_SystemSnapshotM").size());
    }

    @Test
    public void a2_logsCarryTheirFields() throws Exception {
        start();
        // Trace: stageLog(10) and then stageLog(20, "town") give a second row with stage 20 and
        // prevStage 10. errorLog(503) then records the current stage 20 with errorCode 503 and
        // prevStage -9999, and -9999 also fills errorCode where no error was given.
        NxAnalytics.stageLog(10, null);
        NxAnalytics.stageLog(20, "town");
        NxAnalytics.errorLog(503, "busy");
        NxAnalytics.funnelLog("tutorial", null);
        sync();
        List<JsonObject> stability = rows("stability");
        // Three stability rows, one for each of the two stage logs and one for the error log; the
        // funnel log is stored under its own type.
        assertEquals(3, stability.size());
        assertBody(stability.get(1), "stage", 20, "prevStage", 10, "errorCode", -9999);
        assertEquals("town", stability.get(1).getAsJsonObject("body").get("comment").getAsString());
        assertBody(stability.get(2), "stage", 20, "prevStage", -9999, "errorCode", 503);
        JsonObject funnel = rows("Mobile_Funnel").get(0).getAsJsonObject("body");
        assertEquals("tutorial", funnel.get("funnelstagename").getAsString());
        // The funnel body adds device and locale fields, and the same call writes one row to the
        // funnels table.
        assertTrue(funnel.has("device_name") && funnel.has("app_locale"));
        try (Cursor c = db("SELECT COUNT(*) FROM funnels WHERE funnel_name = ?", "tutorial")) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }

        // collection stopped by the collector: a log is only counted (summary_type 1)
        collector.nxlogFlag = false;
        // Re-initializing picks up the collector's flag, so stage 30 adds no stability row and
        // summary_info gains one row of summary_type 1 instead.
        NxAnalytics.initialize(RuntimeEnvironment.getApplication(), null);
        sync();
        NxAnalytics.stageLog(30, null);
        sync();
        assertEquals(3, rows("stability").size());
        try (Cursor c = db("SELECT COUNT(*) FROM summary_info WHERE log_type = ? AND summary_type = 1", "stability")) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void a3_sendPostsBatchesDeletesSentAndSummarises() throws Exception {
        // A 300 ms send period lets the scheduled sender, not a direct worker call, deliver the
        // logs.
        collector.logPeriod = "300ms";
        initialize();
        NxAnalytics.stageLog(10, null);
        NxAnalytics.errorLog(7, null);
        // Four logs are expected (initialize, the snapshot and two stability logs), and a count()
        // of zero shows the sent rows were deleted.
        await(() -> collector.getLogs().size() >= 4 && count() == 0);
        List<String> types = new ArrayList<>();
        for (JsonObject log : collector.getLogs()) {
            JsonObject header = log.getAsJsonObject("header");
            types.add(header.get("log_type").getAsString());
            // event_time must have the form yyyy-MM-dd HH:mm:ss.SSS.
            assertTrue(header.get("event_time").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
            assertTrue(header.get("time_sync").getAsBoolean());
        }
        Collections.sort(types);
        // Sorting makes the check independent of send order; in String order the uppercase N sorts
        // before the lowercase names.
        assertEquals("[NXLog_SystemSnapshotM, initialize, stability, stability]", types.toString());

        // Running the summary worker by hand produces a fifth log, sent on the next period, whose
        // sent_messages reports the two stability logs.
        new NxLogSummaryWorker().run();
        await(() -> collector.getLogs().size() == 5 && count() == 0);
        JsonObject summary = collector.getLogs().get(4).getAsJsonObject("body");
        JsonObject sent = summary.getAsJsonArray("sent_messages").get(0).getAsJsonObject();
        assertEquals("stability", sent.get("typename").getAsString());
        assertEquals(2, sent.get("count").getAsInt());
    }

    @Test
    public void a4_newSendPeriodReschedulesSender() throws Exception {
        start();
        NxAnalytics.stageLog(1, null);
        sync();
        Thread.sleep(500);
        // After half a second the default period has sent nothing, so it is the change to 200 ms
        // that brings in the three logs.
        assertEquals(0, collector.getIntakeRequests());
        NxAnalytics.setSendPeriod(200, TimeUnit.MILLISECONDS);
        await(() -> collector.getLogs().size() >= 3);
    }

    @Test
    public void storageLimitExactlyReachedSendsAndExceededDeletesOldest() throws Exception {
        // Trace: initialize, the snapshot and one stage log make 3 stored logs, exactly the
        // capacity, and a single send run then posts all three.
        collector.storageCapacity = 3;
        start();
        NxAnalytics.stageLog(1, null);
        sync();
        assertEquals(3, count());
        new NxLogSendWorker().run();
        assertEquals(3, collector.getLogs().size());
        assertEquals(0, count());

        for (int stage = 2; stage <= 6; stage++) {
            NxAnalytics.stageLog(stage, null);
        }
        sync();
        new NxLogSendWorker().run();
        List<JsonObject> logs = collector.getLogs();
        assertEquals(6, logs.size());
        // Five more logs exceed the capacity of 3, and the following send delivers only stages 4,
        // 5 and 6. Stages 2 and 3 were dropped, and summary_info holds two type 4 rows for
        // stability.
        assertEquals(4, logs.get(3).getAsJsonObject("body").get("stage").getAsInt());
        try (Cursor c = db("SELECT COUNT(*) FROM summary_info WHERE log_type = ? AND summary_type = 4", "stability")) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        }
    }

    @Test
    public void failedSendKeepsLogsForTheNextRun() throws Exception {
        // With intake answering 500, one request is made and all three logs stay stored; the next
        // run with status 200 sends them and empties the table.
        collector.intakeStatus = 500;
        start();
        NxAnalytics.stageLog(1, null);
        sync();
        new NxLogSendWorker().run();
        assertEquals(1, collector.getIntakeRequests());
        assertEquals(3, count());
        collector.intakeStatus = 200;
        new NxLogSendWorker().run();
        assertEquals(3, collector.getLogs().size());
        assertEquals(0, count());
    }

    @Test
    public void reinitializeStopsTheOldWorkers() throws Exception {
        // Snapshots every 200 ms make a leftover worker from the old session quick to detect.
        collector.snapshotPeriod = "200ms";
        start();
        await(() -> rows("NXLog_SystemSnapshotM").size() >= 2);
        collector.snapshotPeriod = "10m";
        NxAnalytics.initialize(RuntimeEnvironment.getApplication(), null);
        sync();
        // Waits for the first snapshot carrying the new session's log key, which shows the new
        // session's worker has run.
        await(() -> {
            for (JsonObject snapshot : rows("NXLog_SystemSnapshotM")) {
                if (snapshot.getAsJsonObject("header").get("log_key").getAsInt() == NxLogInfo.getInstance().getCurrentLogKey()) {
                    return true;
                }
            }
            return false;
        });
        int snapshots = rows("NXLog_SystemSnapshotM").size();
        Thread.sleep(1000);
        // With the new period at 10 minutes, any snapshot in the next second could only come from
        // the old 200 ms worker, so an unchanged count shows that worker was cancelled.
        assertEquals(snapshots, rows("NXLog_SystemSnapshotM").size());
    }

    @Test
    public void badPeriodStringsAreRefused() {
        NxScheduler scheduler = new NxScheduler();
        // A period with the unit before the number, or with no number, is refused; a number
        // followed by a unit and a bare number are both accepted.
        for (String period : new String[] {"m5", "s"}) {
            assertFalse(period, scheduler.setPeriod(period, 1));
        }
        assertTrue(scheduler.setPeriod("5m", 1));
        assertTrue(scheduler.setPeriod("250", 2));
        // cancelAll stops whatever the accepted periods scheduled.
        scheduler.cancelAll();
    }

    private static void start() throws Exception {
        initialize();
        // start returns once the initialize log and the scheduled snapshot are each stored exactly
        // once.
        await(() -> rows("NXLog_SystemSnapshotM").size() == 1 && rows("initialize").size() == 1);
    }

    private static void initialize() throws Exception {
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        info.put("user_id", "player-1");
        NxAnalytics.initialize(RuntimeEnvironment.getApplication(), info);
        sync();
    }

    /** Waits until the handler thread has handled every request posted so far. */
    private static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so this runnable runs only after every earlier request,
        // and the 20 second bound fails the test rather than letting it hang.
        NxAnalytics.msgHandlerThread.getNxMsgHandler().post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Unlike StreamingTest's await, this does not idle the main looper; it waits only on
        // worker threads, for up to 10 seconds with 50 ms pauses.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static Cursor db(String sql, Object... args) {
        // rawQuery takes selection arguments as strings, so each value, such as the int log key,
        // goes through String.valueOf; callers must close the returned cursor.
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return NxDatabase.getInstance().getReadableDatabase().rawQuery(sql, values);
    }

    private static int count() {
        return NxDatabase.getInstance().getLogCount();
    }

    private static List<JsonObject> rows(String logType) {
        List<JsonObject> rows = new ArrayList<>();
        // Ordering by log_id makes index 0 the oldest stored log of the type.
        try (Cursor c = db("SELECT contents FROM log WHERE log_type = ? ORDER BY log_id", logType)) {
            while (c.moveToNext()) {
                rows.add(JsonParser.parseString(c.getString(0)).getAsJsonObject());
            }
        }
        return rows;
    }

    private static void assertBody(JsonObject log, Object... expected) {
        JsonObject body = log.getAsJsonObject("body");
        for (int i = 0; i < expected.length; i += 2) {
            // Arguments alternate between field name and expected int, compared through getAsInt,
            // and the field name serves as the failure message.
            assertEquals(expected[i].toString(), expected[i + 1], body.get((String) expected[i]).getAsInt());
        }
    }
}
