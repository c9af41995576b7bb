package com.callalin.nexonanalyticssdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds one log as JSON: a header from NxLogInfo and the body of the log. The event time and
 * whether it is synced are known only when the log is sent, so the stored JSON holds a mark for
 * each, which fillInLogContents replaces.
 */
class NxLogCreator {
    private static final String EVENT_TIME_MARK = "#event_time#";
    private static final String TIME_SYNC_MARK = "#time_sync#";

    private final NxLogInfo logInfo;
    private Map<String, Object> header;
    private Map<String, Object> log;

    NxLogCreator(NxLogInfo logInfo) {
        this.logInfo = logInfo;
    }

    /**
     * Must run before addBodyLog, which writes log_type into this header. It also drops the last
     * built log.
     */
    void createHeaderLog() {
        header = new LinkedHashMap<>();
        header.put("log_key", logInfo.getCurrentLogKey());
        header.put("adid", logInfo.getAdid());
        header.put("ip_address", logInfo.getIpAddress());
        header.put("os_platform", logInfo.getOsPlatform());
        header.put("event_time", EVENT_TIME_MARK);
        header.put("time_sync", TIME_SYNC_MARK);
        log = null;
    }

    /**
     * For Mobile_Funnel logs, first_passed is true only the first time this process sees the stage
     * name. The body map is changed in place.
     */
    void addBodyLog(String logType, Map<String, Object> body) {
        header.put("log_type", logType);
        if (logType.equals("Mobile_Funnel")) {
            body.put("first_passed", NxLogInfo.checkAndSetFunnelName((String) body.get("funnelstagename")));
        }
        log = new LinkedHashMap<>();
        log.put("header", header);
        log.put("body", body);
    }

    @Override
    public String toString() {
        return NxUtils.gson.toJson(log);
    }

    /**
     * Fills the event time and the time sync flag into the log that starts at startIndex.
     */
    static StringBuilder fillInLogContents(int startIndex, StringBuilder contents, long eventTime, boolean timeSync) {
        replaceMark(contents, startIndex, "\"" + EVENT_TIME_MARK + "\"", "\"" + NxUtils.convertToStringTime(eventTime) + "\"");
        replaceMark(contents, startIndex, "\"" + TIME_SYNC_MARK + "\"", String.valueOf(timeSync));
        return contents;
    }

    private static void replaceMark(StringBuilder contents, int startIndex, String mark, String value) {
        int at = contents.indexOf(mark, startIndex);
        if (at >= 0) {
            contents.replace(at, at + mark.length(), value);
        }
    }
}
