/*
 * Drains stored logs to the collector in batches. Each loop pass trims the store to its storage
 * limit, loads up to sendLimitCount logs of the oldest log key, posts them as one bulk body, and
 * on success records their types with summary code 3 and deletes them. When the oldest key has
 * nothing left and is not the current session's key, that key is removed and the next oldest is
 * tried. The run ends when the store is empty, the current key is drained, a post fails, or an
 * exception is caught. The target URL comes from static fields shared by every worker.
 */
package com.callalin.nexonanalyticssdk;

import java.util.List;

class NxLogSendWorker implements Runnable {

    public static int retryDelayTime = 500;
    public static String logSendURLFormat = "%s://%s/client.all";
    public static String logProtocol = "https";
    public static String logSendHostUri = "collector.example";

    public static int PRIORITY_HIGH_LEVEL   = 3;
    public static int PRIORITY_MIDDLE_LEVEL = 2;
    public static int PRIORITY_LOW_LEVEL    = 1;

    public static int priorityLevel = 0;

    /**
     * A domain is applied only when its level is at least the stored priorityLevel, which starts
     * at 0; after a level-3 domain, a level-2 call is refused while another level-3 call replaces
     * it.
     */
    public static boolean setDomain(String domain, int inputPriorityLevel) {
        boolean isApplied = false;

        if (!NxUtils.isNullOrEmpty(domain) && priorityLevel <= inputPriorityLevel) {
            // The level is raised before the protocol is checked, so a call whose protocol is
            // rejected still blocks later lower-level calls without changing the host.
            priorityLevel = inputPriorityLevel;
            if (domain.contains("://")) {
                String[] splitDomain = domain.split("://");
                String sProtocol = splitDomain[0];
                domain = splitDomain[1];

                if (!setProtocol(sProtocol)) {
                    return isApplied;
                }
            }

            NxLogSendWorker.logSendHostUri = domain;
            isApplied = true;
        }

        return isApplied;
    }

    public static boolean setProtocol(String protocol) {
        boolean isApplied = false;

        // Only exact lowercase "http" or "https" is accepted; "HTTPS" is refused and the protocol
        // stays unchanged.
        if (!NxUtils.isNullOrEmpty(protocol) &&
                (protocol.equals("http") || protocol.equals("https"))) {
            NxLogSendWorker.logProtocol = protocol;
            isApplied = true;
        }

        return isApplied;
    }

    /**
     * Batch size per post; the setter ignores zero and negative values.
     */
    private int sendLimitCount = 100;
    /**
     * Snapshot of the current session's log key, taken at the start of run; this key is never
     * deleted by the worker.
     */
    private long curLogKey = 0;

    public void setSendLimitCount(int sendLimitCount) {
        if (sendLimitCount > 0) {
            this.sendLimitCount = sendLimitCount;
        }
    }

    /**
     * Although an instance method, it changes the static delay for all workers; null leaves it
     * unchanged.
     */
    public void setRetryDelayTime(Integer retryDelayTime) {
        if (retryDelayTime != null) {
            NxLogSendWorker.retryDelayTime = retryDelayTime;
        }
    }

    @Override
    public void run() {
        // 0 means the oldest log key must be looked up again on the next pass.
        long oldestMillisLogKey = 0;

        try {
            NxLogInfo logInfo = NxLogInfo.getInstance();
            NxDatabase database = NxDatabase.getInstance();
            NxNetwork network = NxNetwork.getInstance();
            NxTESTInfos testInfos = NxTESTInfos.getInstance();

            curLogKey = logInfo.getCurrentLogKey();

            while(true) {
                if (oldestMillisLogKey == 0) {
                    oldestMillisLogKey = database.getOldestLogKey();
                }

                int allLogCount = database.getLogCount();
                int storageLimitCount = database.getStorageLimitCount();

                if (allLogCount == 0) {
                    return;
                }

                // if it is exceed in maximum
                if (allLogCount > storageLimitCount) {
                    int delCount = allLogCount - storageLimitCount;
                    List<Object[]> delLogList = database.selectLogToDelete(delCount);
                    database.insertBulkSummaryInfo(delLogList, 4);
                    long deletedLogCount = database.deleteLog(delLogList);
                    allLogCount = storageLimitCount;
                    NxLogcat.d("NxLogCreator is Deleted! NxLogCreator is only remained until " + allLogCount);
                    testInfos.addDeletedLogCount(deletedLogCount);
                }

                testInfos.setRemainLogConunt(allLogCount);

                int loadedLogCount = database.loadNxLogInfo(oldestMillisLogKey, this.sendLimitCount);
                testInfos.setSendTryLogCount(loadedLogCount);

                // No logs left for this key: an older session's key is deleted and the lookup
                // reset so the next pass moves on, while reaching the current key ends the run.
                if (loadedLogCount == 0) {
                    if (oldestMillisLogKey != this.curLogKey) {
                        // remove processed TABLE from other log_key (session data)
                        database.deleteLogKey(oldestMillisLogKey);
                        oldestMillisLogKey = 0;
                        continue;
                    }

                    break;
                }

                String logBulk = database.getBulkLog();

                String address = String.format(this.logSendURLFormat, this.logProtocol, this.logSendHostUri);
                NxLogcat.i("sending Address : " + address);

                // post Nx logs
                boolean sendOk = network.postNxLog(logBulk, address);

                // On failure the worker waits retryDelayTime ms and ends this run; the unsent logs
                // stay stored. The first-send flag is set on failure as well as on success.
                if (sendOk == false) {
                    if (!testInfos.isFirstSendCompletedFlag()) {
                        testInfos.setFirstSendCompletedFlag(true);
                    }

                    // wait before the next try
                    try {
                        Thread.sleep(retryDelayTime);
                    } catch (InterruptedException e) {
                        NxLogcat.e("Interrupt Exception : " + e.getMessage());
                    }
                    break;
                }

                // Insert SummaryTypeCode 3 for the sent logs
                List<String> sentLogTypes = database.getBulkNxLogType();
                database.insertBulkSummaryInfo(sentLogTypes, 3);


                /**
                 *
                 * if send was successful..
                 */

                NxLogcat.d("Log send Ok! So Transmitted Logs Delete!");
                String selectIds = database.getLogIds();
                long completedLogCount = database.deleteLog(selectIds);

                // A fresh count is taken after deletion so the reported remaining total is exact;
                // the loop then loads the next batch of the same key.
                int remainLogCount = database.getLogCount();

                testInfos.addSendCompletedLogCount(completedLogCount);
                testInfos.setRemainLogConunt(remainLogCount);

                if (!testInfos.isFirstSendCompletedFlag()) {
                    testInfos.setFirstSendCompletedFlag(true);
                }
            }
        } catch (Exception e) {
            NxLogcat.e("NxLogSendWorker.run(), Error : "+e.toString());
        }
    }
}
