/*
 * Runs a Looper thread that owns one NxLogManager and feeds it every request. Callers post a
 * Message whose what is a REQUEST_ code and whose obj is the request map, and the handler
 * dispatches it to the matching NxLogManager method, so these methods run one at a time in posting
 * order. An initialize request therefore has to be posted before the others. startAndWait blocks
 * the caller until the handler exists, using a lock and condition signalled from run.
 */
package com.callalin.nexonanalyticssdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class NxMsgHandlerThread extends Thread {
    public static final int REQUEST_INITIALIZE = 1;
    public static final int REQUEST_STAGE_LOG = 2;
    public static final int REQUEST_ERROR_LOG = 3;
    public static final int REQUEST_LOG = 4;
    public static final int REQUEST_SET_PERIOD = 5;
    public static final int REQUEST_INITIALIZE_TEST = 6;

    private Handler msgHandler;

    private Lock handlerLock = new ReentrantLock();
    private Condition condition = handlerLock.newCondition();
    private NxLogManager logManager = new NxLogManager();

    Handler getNxMsgHandler() {
        return msgHandler;
    }

    void startAndWait() {
        start();
        handlerLock.lock();
        try {
            // Checked under the lock: if run already assigned the handler and signalled, the
            // caller does not wait; otherwise the signal cannot arrive until await releases the
            // lock.
            if (msgHandler == null) {
                condition.await();
            }
        } catch (InterruptedException ie) {
            // After an interrupt the method returns anyway, and getNxMsgHandler may then still
            // give null.
            NxLogcat.e("startAndWait : " + ie.getMessage());
        } finally {
            handlerLock.unlock();
        }
    }

    public void run() {
        Looper.prepare();

        this.msgHandler = new Handler(Looper.myLooper()) {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                Map<String, Object> unprocessedReq = (Map<String, Object>) msg.obj;
                // Codes without a case are ignored.
                switch (msg.what) {
                    case REQUEST_INITIALIZE:
                        logManager.initialize(unprocessedReq);
                        break;
                    case REQUEST_STAGE_LOG:
                        logManager.enqueueStageLog(unprocessedReq);
                        break;
                    case REQUEST_ERROR_LOG:
                        logManager.enqueueErrorLog(unprocessedReq);
                        break;
                    case REQUEST_LOG:
                        logManager.enqueueLog(unprocessedReq);
                        break;
                    case REQUEST_SET_PERIOD:
                        logManager.restartLogSender(unprocessedReq);
                        break;
                    case REQUEST_INITIALIZE_TEST:
                        logManager.initialize_TEST(unprocessedReq);
                        break;
                }
            }
        };

        // Signalling under the same lock after the handler is assigned makes the assignment
        // visible to the thread waking in startAndWait.
        handlerLock.lock();
        try {
            condition.signalAll();
        } finally {
            handlerLock.unlock();
        }

        Looper.loop();
    }
}
