/*
 * Plain value objects with getters only. Nothing in them sets a field, so each value is whatever
 * filled the object, and otherwise null or 0.
 */
package com.callalin.nexonanalyticssdk.vo;

/**
 * The configuration reply: configuration server, log server and environment.
 */
public class NxConfigVo {
    private ConfigServerVo configServer;
    private LogServerVo logServer;
    private EnvironmentVo environment;

    public ConfigServerVo getConfigSever() {
        return configServer;
    }

    public LogServerVo getLogServer() {
        return logServer;
    }

    public EnvironmentVo getEnvironment() {
        return environment;
    }

    public static class ConfigServerVo {
        private String protocol;
        /**
         * Holds null when the reply carried no address list, so callers must check before
         * indexing.
         */
        private String[] addressList;

        public String getProtocol() {
            return protocol;
        }

        public String[] getAddressList() {
            return addressList;
        }
    }

    /**
     * Adds nothing of its own, so a log server has the same protocol and address list shape as a
     * configuration server.
     */
    public static class LogServerVo extends ConfigServerVo {
    }

    public static class EnvironmentVo {
        private int storageCapacity;
        private int chunkCount;
        /**
         * The three periods are held as text, not numbers, and are not parsed here.
         */
        private String logPeriod;
        private String reloadPeriod;
        private String snapshotPeriod;

        public int getStorageCapacity() {
            return storageCapacity;
        }

        public int getChunkCount() {
            return chunkCount;
        }

        public String getLogPeriod() {
            return logPeriod;
        }

        public String getReloadPeriod() {
            return reloadPeriod;
        }

        public String getSnapshotPeriod() {
            return snapshotPeriod;
        }
    }
}
