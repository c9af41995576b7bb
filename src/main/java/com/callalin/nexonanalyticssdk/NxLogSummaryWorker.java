/*
 * Turns accumulated summary counts into one NXLog_SdkSummary record stored alongside the other
 * logs. initalizeSummaryBeginTime sets the window start once, while the stored begin time is 0.
 * createSummaryLogBody pops the counts, stamps the window from the stored begin time to now, moves
 * the begin time forward to now, and adds the current log server host and protocol. run builds and
 * stores the record as a non-Nx log type, and stores nothing when no summary data was popped.
 */
package com.callalin.nexonanalyticssdk;

import android.os.SystemClock;

import java.util.Map;

class NxLogSummaryWorker implements Runnable {

    public static boolean initalizeSummaryBeginTime() {
        boolean isCreated = false;

        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxDatabase database = NxDatabase.getInstance();

        // 0 means no begin time has been stored yet; the method returns true only when it stores
        // one.
        if (database.getSummaryBeginTime() == 0) {
            // first insert for summarize
            database.insertSummaryBeginTime(logInfo.getCurrentBaseTime());
            isCreated = true;
        }

        return isCreated;
    }

    public Map<String, Object> createSummaryLogBody() {
        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxDatabase database = NxDatabase.getInstance();

        Map<String, Object> body;

        body = database.popSummaryInfo();
        if (body == null) {
            body = null;
        } else {
            long beginTime = database.getSummaryBeginTime();
            long curTime = logInfo.getCurrentBaseTime();

            String summaryBeginTime = NxUtils.convertToStringTime(beginTime);
            String summaryEndTime = NxUtils.convertToStringTime(curTime);
            // Moving the begin time to now makes windows consecutive: one ending at curTime is
            // followed by one starting at curTime.
            database.updateSummaryBeginTime(curTime);

            body.put("begin_datetime", summaryBeginTime);
            body.put("end_datetime", summaryEndTime);
            // The address and protocol are read from the static sender fields at the moment of
            // summarising, so they reflect any setDomain calls made so far.
            body.put("log_server_address", NxLogSendWorker.logSendHostUri);
            body.put("log_server_protocol", NxLogSendWorker.logProtocol);
        }

        return body;
    }

    @Override
    public void run() {
        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxDatabase database = NxDatabase.getInstance();

        Map<String, Object> stabilityBody = createSummaryLogBody();

        // store a summary log only when there is summary data
        if (stabilityBody != null) {
            NxLogCreator logCreator = new NxLogCreator(logInfo);
            logCreator.createHeaderLog();
            logCreator.addBodyLog("NXLog_SdkSummary", stabilityBody);
            String summary = logCreator.toString();

            // Elapsed time is measured from init uptime, the same as for logs stored by
            // NxLogManager.
            database.insertLog(summary, logInfo.getCurrentLogKey(),
                    SystemClock.uptimeMillis() - logInfo.getInitUpTime(),
                    "NXLog_SdkSummary", false);
        }
    }
}
