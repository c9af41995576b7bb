/*
 * One shared set of sender counters. Every method is synchronized on the instance, so concurrent
 * sender threads do not lose updates. Deleted and sent counts only accumulate through the add
 * methods, while remaining and tried counts are replaced outright by each set call.
 */
package com.callalin.nexonanalyticssdk;

/**
 * Counters of the log sender (tried, sent, deleted, remaining), kept for test mode.
 */
class NxTESTInfos {
    private static final NxTESTInfos instance = new NxTESTInfos();

    private long deletedLogCount;
    private long sendCompletedLogCount;
    private int remainLogCount;
    private int sendTryLogCount;
    /**
     * Keeps whatever value was last set, since nothing in this class resets it.
     */
    private boolean firstSendCompletedFlag;

    static NxTESTInfos getInstance() {
        return instance;
    }

    synchronized void addDeletedLogCount(long count) {
        deletedLogCount += count;
    }

    synchronized void addSendCompletedLogCount(long count) {
        sendCompletedLogCount += count;
    }

    synchronized void setRemainLogConunt(int count) {
        remainLogCount = count;
    }

    synchronized void setSendTryLogCount(int count) {
        sendTryLogCount = count;
    }

    synchronized boolean isFirstSendCompletedFlag() {
        return firstSendCompletedFlag;
    }

    synchronized void setFirstSendCompletedFlag(boolean flag) {
        firstSendCompletedFlag = flag;
    }
}
