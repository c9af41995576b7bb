/*
 * Turns request maps from the message-handler thread into stored log records. initialize sets up
 * the shared database, system info and log info, replaces the scheduler, and stores an initialize
 * log. Each enqueue method first records a summary count and then, unless the summary type is 1,
 * reshapes the map and passes it to enqueueCoreLog, which builds header plus body text through
 * NxLogCreator and inserts it with its elapsed time since init. initialize has to run before any
 * enqueue or restartLogSender call, because only initialize assigns database, logInfo, logCreator
 * and scheduler.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class NxLogManager {
    public static final int STATE_COMPLETED_TIMESYNC = 2;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_STOP = 0;
    protected static int currentState = STATE_STOP;

    private NxDatabase database;
    private NxLogCreator logCreator;
    private NxLogInfo logInfo;
    private NxScheduler scheduler;

    // for test mode: starts from an empty database and applies the given config
    void initialize_TEST(Map<String,Object> unprocessedLog) {
        // Read with get rather than remove so the context is still in the map when initialize
        // removes and uses it.
        Context context = (Context) unprocessedLog.get("context");
        // Removed here so the test config does not end up in the initialize log body that
        // initialize builds from this same map.
        Map<String,Object> configInfo = (Map<String, Object>) unprocessedLog.remove("configInfo");
        // Deleting the database file before initialize is what gives test mode its empty starting
        // state.
        context.deleteDatabase(NxDatabase.DATABASE_NAME);
        initialize(unprocessedLog);
        // Must come after initialize, because the scheduler it configures is only created there.
        scheduler.setUpConfigInfo_TEST(configInfo);
    }

    // for release mode
    @SuppressWarnings("unchecked")
    void initialize(Map<String,Object> unprocessedLog) {
        NxLogcat.i("initialize Mode is handling ");
        // Removed so the Context object is not written into the log body, which reuses this map.
        Context context = (Context) unprocessedLog.remove("context");

        // initialize Database / systemInfo / logInfo / scheduler
        database = NxDatabase.getInstance();

        NxSystemInfo systemInfo = NxSystemInfo.getInstance();
        systemInfo.initialize(context);

        logInfo = NxLogInfo.getInstance();
        logInfo.loadADID(context);
        logInfo.loadSystemInfo();

        // The old scheduler's cancelAll() before the new one's startAll() means a repeated
        // initialize does not leave a second set of scheduled tasks running.
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        scheduler = new NxScheduler();
        scheduler.startAll();

        // now, make NxLogCreator of initialize
        logCreator = new NxLogCreator(logInfo);

        // The body is the caller's map itself, not a copy, so the fields put below also appear in
        // the request map.
        Map<String, Object>  initializeLogBody = unprocessedLog;

        initializeLogBody.put("moduleVersion", "2.1.8.0");
        initializeLogBody.put("app_name", NxSystemInfo.getApplicationName(context));
        initializeLogBody.put("app_version", NxSystemInfo.getAppVersionName(context));
        initializeLogBody.put("os_name", "Android "+Build.VERSION.RELEASE);

        // Elapsed time is later computed against logInfo's init uptime, so the initialize log's
        // offset is simply the time since loadSystemInfo finished; isNxLogType is false only for
        // this log.
        long createUpTime = SystemClock.uptimeMillis();
        enqueueCoreLog(createUpTime, "initialize", initializeLogBody, false);
        NxLogcat.i("Initialize Completed!");
    }

    @SuppressWarnings("unchecked")
    void enqueueStageLog(Map<String, Object> unprocessedLog) {
        // summary_type must be present as an Integer; a missing key makes the unboxing cast throw
        // before anything is recorded.
        int summaryTypeVal = (int)unprocessedLog.remove("summary_type");
        // Every request is counted in the summary, including type 1 requests that produce no log.
        database.insertSummaryInfo("stability", summaryTypeVal);

        // Type 1 is count-only; any other value also builds and stores a stability log.
        if (summaryTypeVal != 1) {
            long createUpTime = (long) unprocessedLog.remove("createUpTime");
            int stageCode = (int)unprocessedLog.remove("stage");
            String comment = (String)unprocessedLog.remove("comment");

            // Removing and re-putting stage leaves its value unchanged; the cast above also
            // requires it to be an Integer.
            unprocessedLog.put("stage", stageCode);
            unprocessedLog.put("prevStage", logInfo.getPrevStage());
            // -9999 marks the field as not applicable: stage logs carry no error code, and error
            // logs below carry no previous stage.
            unprocessedLog.put("errorCode", -9999);

            if (comment != null) {
                unprocessedLog.put("comment", comment);
            }

            // Updated only after prevStage was put, so the log carries the earlier stage; for
            // stages 10 then 20, the second log has stage 20 and prevStage 10, and a later error
            // log reports stage 20.
            logInfo.setPrevStage(stageCode);
            enqueueCoreLog(createUpTime, "stability", unprocessedLog, true);
        }
    }

    @SuppressWarnings("unchecked")
    void enqueueErrorLog(Map<String, Object> unprocessedLog) {
        int summaryTypeVal = (int)unprocessedLog.remove("summary_type");
        database.insertSummaryInfo("stability", summaryTypeVal);

        if (summaryTypeVal != 1) {
            long createUpTime = (long) unprocessedLog.remove("createUpTime");
            int errorCode = (int) unprocessedLog.remove("errorCode");
            String comment = (String)unprocessedLog.remove("comment");

            // An error log reports the stage last recorded by enqueueStageLog, and does not change
            // it.
            unprocessedLog.put("stage", logInfo.getPrevStage());
            unprocessedLog.put("prevStage", -9999);
            unprocessedLog.put("errorCode", errorCode);

            if (comment != null) {
                unprocessedLog.put("comment", comment);
            }

            enqueueCoreLog(createUpTime, "stability", unprocessedLog, true);
        }
    }

    @SuppressWarnings("unchecked")
    void enqueueLog(Map<String, Object> unprocessedLog) {
        // The type string is used both as the summary key and as the stored log type; a null type
        // makes equals below throw.
        String logType = (String) unprocessedLog.remove("type");
        int summaryTypeVal = (int)unprocessedLog.remove("summary_type");
        database.insertSummaryInfo(logType, summaryTypeVal);

        if (summaryTypeVal != 1) {
            long createUpTime = (long) unprocessedLog.remove("createUpTime");
            // Only funnel logs get app and device fields filled in and their funnel stage name
            // recorded in the database.
            if (logType.equals("Mobile_Funnel")) {
                NxSystemInfo systemInfo = NxSystemInfo.getInstance();
                unprocessedLog = systemInfo.fillAppInfo(unprocessedLog);
                unprocessedLog = systemInfo.fillDeviceInfo(unprocessedLog);

                String funnelName = (String)unprocessedLog.get("funnelstagename");
                database.insertFunnelName(funnelName);
            }

            enqueueCoreLog(createUpTime, logType, unprocessedLog, true);
        }
    }

    private void enqueueCoreLog(long createUpTime, String logType,
                                Map<String, Object> body, boolean isNxLogType) {
        // build the log from header and body
        logCreator.createHeaderLog();
        logCreator.addBodyLog(logType, body);
        // Offset from init, e.g. init uptime 5000 ms and createUpTime 7300 ms give 2300.
        long passingTime = createUpTime - logInfo.getInitUpTime();

        // send log to ApiServer
        scheduler.executeLogSenderInOverCounter();
        database.insertLog(logCreator.toString(), logInfo.getCurrentLogKey(),
                passingTime, logType, isNxLogType);
    }

    void restartLogSender(Map<String, Object> unprocessedReq) {
        // set period
        scheduler.cancelLogSender();
        // The same value is used as first delay and repeat period; both keys must be present, as a
        // Long and a TimeUnit.
        long period = (long) unprocessedReq.get("external_period");
        TimeUnit timeUnit = (TimeUnit) unprocessedReq.get("external_timeunit");
        scheduler.scheduleLogSender(period, period, timeUnit);
    }
}
