/*
 * Getters only: an absent value reads as null, and nxlogFlag as false, until something fills the
 * object.
 */
package com.callalin.nexonanalyticssdk.vo;

/**
 * The collector's time sync reply.
 */
public class NxTimeSyncVo {
    private boolean nxlogFlag;
    private String logServer;
    /**
     * Raw time text, returned unparsed.
     */
    private String syncedTime;
    private String ipAddress;

    public boolean isNxlogFlag() {
        return nxlogFlag;
    }

    public String getLogServer() {
        return logServer;
    }

    public String getSyncedTime() {
        return syncedTime;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
