/*
 * Runs the SDK's background jobs on two single-thread scheduled executors: one carries log
 * sending, the other carries time sync, snapshots, configuration reloads and log summaries.
 * startAll first blocks on a one-shot time sync. Its callback parses the JSON reply and may turn
 * logSend off, and only if logSend stays true are the four repeating jobs scheduled. Configuration
 * replies arrive through onConfigReceiver, update worker endpoints and the shared period and unit
 * fields through setPeriod, and a changed period cancels and reschedules that one job. Each stored
 * Future marks whether its job has been scheduled, and startAll skips any job whose Future is set.
 */
package com.callalin.nexonanalyticssdk;

import com.callalin.nexonanalyticssdk.vo.NxConfigVo;
import com.callalin.nexonanalyticssdk.vo.NxTimeSyncVo;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class NxScheduler {
	/**
	 * Codes passed as setPeriod's type argument; setPeriod handles 1 to 3, and any other value
	 * falls into its default branch and is rejected.
	 */
	private static final int DISTPATCHER = 1;
	private static final int SNAPSHOT = 2;
	private static final int CONFIGURATION = 3;
	private static final int TIMESYNC = 4;

	// Default value
	private int sendCounter = 100;
	/**
	 * Overwritten from each time sync reply; when false, startAll returns before scheduling any
	 * repeating job.
	 */
	private boolean logSend = true;
	private int senderPeriod = 60; // 60 default
	private TimeUnit sendTimeType = TimeUnit.SECONDS; // seconds default
	private int configPeriod = 24; // 24 default
	private TimeUnit configTimeType = TimeUnit.HOURS; // hours default
	private int snapshotPeriod = 10; // 10 default
	private TimeUnit snapshotTimeType = TimeUnit.MINUTES; // minutes default
	private int summaryPeriod = 3; // 3 default
	private TimeUnit summaryTimeType = TimeUnit.MINUTES; // minutes default

	/**
	 * Latch so that while the stored count stays above sendCounter only one immediate send is
	 * queued; it is cleared once a check sees the count at or below the threshold.
	 */
	private boolean isActiveCounter;

	/**
	 * A null Future means the job was never scheduled. The cancel methods leave these fields set,
	 * so a later startAll does not reschedule a cancelled job.
	 */
	private Future summaryFuture;
	private Future timeSyncFuture;
	private Future snapshotFuture;
	private Future configFuture;
	private Future senderFuture;

	/**
	 * Handed to the time sync worker, so it runs on whatever thread that worker uses to deliver
	 * the reply.
	 */
	private NxTimeSyncCallback onTimeSyncReceiver = new NxTimeSyncCallback() {

		@Override
		public void setUpTimeSyncInfo(String timeSyncInfo) {
			boolean isSetTimeSyncInfo = NxScheduler.this.parseAndSetWithTimeSyncInfo(timeSyncInfo);
			NxLogcat.d("Has set up TimeSync Info? " + isSetTimeSyncInfo);
		}
	};

	public NxConfigurationSetupCallback onConfigReceiver = new NxConfigurationSetupCallback() {

		@Override
		public void setupConfigurationInfo(String configInfo) {

			boolean isSetConfigInfo = NxScheduler.this.parseAndSetWithConfigInfo(configInfo);
			NxLogcat.d("Has set up Config Info? " + isSetConfigInfo);
		}
	};

	// Handler
	private ScheduledExecutorService logDispatchExecutorService;
	private ScheduledExecutorService additionalExecutorService;

	// Worker
	private NxTimeSyncWorker timeSyncWorker;
	private NxLogSendWorker logSendWorker;
	private NxConfigurationWorker configurationWorker;
	private NxSnapshotWorker snapshotWorker;
	private NxLogSummaryWorker logSummaryWorker;

	NxScheduler() {
		// Sending has its own executor, so a slow upload does not delay snapshots, config reloads
		// or summaries, and those jobs run one at a time on the shared one.
		this.logDispatchExecutorService = Executors.newSingleThreadScheduledExecutor();
		this.additionalExecutorService = Executors.newSingleThreadScheduledExecutor();

		this.timeSyncWorker = new NxTimeSyncWorker(onTimeSyncReceiver);
		this.logSendWorker = new NxLogSendWorker();
		this.configurationWorker = new NxConfigurationWorker(onConfigReceiver);
		this.snapshotWorker = new NxSnapshotWorker();
		this.logSummaryWorker = new NxLogSummaryWorker();
	}

	Future submitTimeSync() {
		return this.timeSyncFuture = additionalExecutorService
				.submit(this.timeSyncWorker);
	}

	/**
	 * With sendCounter 100, a count of 150 and the latch clear, the sender is queued once and true
	 * is returned. Another call at 150 returns false, and a call at 80 clears the latch for the
	 * next overflow. Database errors are logged and return false.
	 */
	boolean executeLogSenderInOverCounter() {
		NxDatabase database = NxDatabase.getInstance();
		try {
			long remainCount = database.getLogCount();
			if (remainCount > sendCounter) {
				// Send immediately
				if (!isActiveCounter) {
					isActiveCounter = true;
					// Runs on the same executor as the periodic sender, so an immediate send and a
					// scheduled one never overlap.
					logDispatchExecutorService.execute(this.logSendWorker);
					return true;
				}
			} else {
				isActiveCounter = false;
			}
		} catch (Exception e) {
			NxLogcat.e("NxScheduler.executeLogSenderInOverCounter(), error : " + e.toString());
		}
		return false;
	}

	Future scheduleLogSender(long initDelay, long period, TimeUnit timeType) {
		// With fixed delay, each run starts a period after the previous run ends. The new Future
		// replaces the stored one, so callers that reschedule cancel the old job first.
		return this.senderFuture = this.logDispatchExecutorService.scheduleWithFixedDelay(this.logSendWorker,
				initDelay, period, timeType);
	}

	Future scheduleSnapshot(long initDelay, long period, TimeUnit timeType) {
		return this.snapshotFuture = this.additionalExecutorService.scheduleWithFixedDelay(snapshotWorker, initDelay,
				period, timeType);
	}

	Future scheduleConfiguration(long initDelay, long period, TimeUnit timeType) {
		return this.configFuture = this.additionalExecutorService.scheduleWithFixedDelay(this.configurationWorker,
				initDelay, period, timeType);
	}

	Future scheduleSummaryLog(long initDelay, long period, TimeUnit timeType) {
		return this.summaryFuture = this.additionalExecutorService.scheduleWithFixedDelay(this.logSummaryWorker,
				initDelay, period, timeType);
	}

	/**
	 * cancel(false) lets a run already in progress finish. It returns false when nothing was
	 * scheduled or the job was already cancelled or done.
	 */
	boolean cancelConfiguration() {
		if (this.configFuture != null) {
			return this.configFuture.cancel(false);
		}
		return false;
	}

	boolean cancelTimeSync() {
		if (this.timeSyncFuture != null) {
			return this.timeSyncFuture.cancel(false);
		}
		return false;
	}

	boolean cancelSnapshot() {
		if (this.snapshotFuture != null) {
			return this.snapshotFuture.cancel(false);
		}
		return false;
	}

	boolean cancelLogSender() {
		if (this.senderFuture != null) {
			return this.senderFuture.cancel(false);
		}
		return false;
	}

	boolean cancelSummaryLog() {
		if (this.summaryFuture != null) {
			return this.summaryFuture.cancel(false);
		}
		return false;
	}

	void startAll() {

		try {
			Future timeFuture = this.submitTimeSync();
			// Blocks the calling thread until the time sync worker ends; a failure or interruption
			// is only logged and startup continues.
			timeFuture.get();
			NxLogcat.i("Completed Time sync!");
		} catch (Exception e) {
			NxLogcat.e("startAll : " + e.getMessage());
		}

		// Read only after the sync because the sync callback may have just changed logSend.
		if (!this.logSend) {
			NxLogcat.w("Log collection is stopped! " + this.logSend);
			return;
		}

		if (this.senderFuture == null) {
			// The first send and the first summary wait one period (60 s and 3 min by default),
			// while configuration and snapshot run at once with delay 0.
			this.scheduleLogSender(this.senderPeriod, this.senderPeriod, this.sendTimeType);
		}

		if (this.configFuture == null) {
			this.scheduleConfiguration(0, this.configPeriod, configTimeType);
		}

		if (this.snapshotFuture == null) {
			this.scheduleSnapshot(0, snapshotPeriod, this.snapshotTimeType);
		}

		if (this.summaryFuture == null) {
			this.scheduleSummaryLog(this.summaryPeriod, this.summaryPeriod, this.summaryTimeType);
		}

		NxLogcat.d("Workers started!");
	}

	/**
	 * Executors are left running and Futures stay set, so this only stops the currently scheduled
	 * runs.
	 */
	void cancelAll() {
		this.cancelSummaryLog();
		this.cancelSnapshot();
		this.cancelConfiguration();
		this.cancelLogSender();
		this.cancelTimeSync();
		NxLogcat.d("Workers cancel!!");
	}

	// Type : 1, 2, 3
	public boolean setPeriod(String scheduleInfo, int type) {
		// Leading digits give the time and the rest of the trimmed text is the unit. "5h" gives 5
		// HOURS, "500" gives 500 MILLISECONDS (empty suffix), "m5" has no digits and is rejected,
		// and "5 m" has suffix " m" and is rejected. Returns true only when the stored value
		// actually changed, which tells callers to reschedule. A digit run beyond int range makes
		// Integer.valueOf throw NumberFormatException out of this method.
		boolean isComplete = false;

		if (NxUtils.isNullOrEmpty(scheduleInfo)) {
			return isComplete;
		}

		String strTime = "";
		String strPeriodType = "";
		for (int i = 0, len = (scheduleInfo = scheduleInfo.trim()).length(); i < len; i++) {
			char ch = scheduleInfo.charAt(i);
			if ('0' <= ch && ch <= '9') {
				strTime += ch;
			} else {
				strPeriodType = scheduleInfo.substring(i, scheduleInfo.length());
				break;
			}
		}

		if (strTime.isEmpty()) {
			NxLogcat.e("Time is not correct!");
			return isComplete;
		}
		int time = Integer.valueOf(strTime);
		TimeUnit periodType = null;
		switch (strPeriodType) {
			case "h":
				periodType = TimeUnit.HOURS;
				break;
			case "m":
				periodType = TimeUnit.MINUTES;
				break;
			case "s":
				periodType = TimeUnit.SECONDS;
				break;
			case "ms":
				periodType = TimeUnit.MILLISECONDS;
				break;
			case "":
				periodType = TimeUnit.MILLISECONDS;
				break;
			default:
				NxLogcat.e("Type is not correct!");
				return isComplete;
		}

		switch (type) {
			case DISTPATCHER:
				// Both parts must match to count as unchanged, so 60s to 60m is a change.
				if (time == this.senderPeriod && periodType == this.sendTimeType) {
					return isComplete;
				} else {
					this.senderPeriod = time;
					this.sendTimeType = periodType;
				}
				break;
			case SNAPSHOT:
				if (time == this.snapshotPeriod && periodType == this.snapshotTimeType) {
					return isComplete;
				} else {
					this.snapshotPeriod = time;
					this.snapshotTimeType = periodType;
				}
				break;
			case CONFIGURATION:
				if (time == this.configPeriod && periodType == this.configTimeType) {
					return isComplete;
				} else {
					this.configPeriod = time;
					this.configTimeType = periodType;
				}
				break;
			default:
				NxLogcat.e("Worker Type not exist!");
				return isComplete;
		}

		isComplete = true;
		NxLogcat.i("Period set Period!");
		return isComplete;
	}

	// URL Scheme parsing
	public void setUpConfigInfo_TEST(Map<String, Object> configMap) {

		if (configMap == null) {
			NxLogcat.e("URL Scheme value is Null!");
			return;
		}

		// Values are cast straight from the map. A missing chunkCount, sendCounter or
		// storageCapacity makes the int unboxing throw NullPointerException, while retryDelayTime
		// stays a possibly null Integer.
		String protocol = (String) configMap.get("logServerProtocol");
		String domain = (String) configMap.get("logServerDomain");
		Integer retryDelayTime = (Integer) configMap.get("sendRetryDelayTime");
		int chunkCount = (Integer) configMap.get("chunkCount");
		int sendCounter = (Integer) configMap.get("sendCounter");
		int capacity = (Integer) configMap.get("storageCapacity");
		String logPeriod = (String) configMap.get("logPeriod");

		// sender protocol, send domain
		this.logSendWorker.setProtocol(protocol);
		// Sets this domain at PRIORITY_HIGH_LEVEL; the time sync path uses PRIORITY_MIDDLE_LEVEL
		// and the config path PRIORITY_LOW_LEVEL.
		this.logSendWorker.setDomain(domain, NxLogSendWorker.PRIORITY_HIGH_LEVEL);

		// Zero keeps the current threshold.
		if (sendCounter != 0) {
			this.sendCounter = sendCounter;
		}

		// retry time
		this.logSendWorker.setRetryDelayTime(retryDelayTime);
		// Send log chunk count
		this.logSendWorker.setSendLimitCount(chunkCount);
		// Database limit capacity, max storage size
		NxDatabase database = NxDatabase.getInstance();
		database.setStorageLimitCount(capacity);

		// After a changed send period, the new schedule's first run comes one full new period
		// later.
		boolean isReset = this.setPeriod(logPeriod, DISTPATCHER);
		if (isReset) {
			this.cancelLogSender();
			this.scheduleLogSender(this.senderPeriod, this.senderPeriod, this.sendTimeType);
		}

		NxLogcat.i("Completed URLScheme Value Setting!");
	}

	public boolean parseAndSetWithTimeSyncInfo(String timeSyncInfo) {
		NxTimeSyncVo timeSyncDTO;
		boolean isTimeSynced = false;
		try {
			// Gson returns null for null or empty input, which is handled by the null check below
			// rather than by this catch.
			timeSyncDTO = NxUtils.gson.fromJson(timeSyncInfo, NxTimeSyncVo.class);
		} catch (Exception e) {
			NxLogcat.e("TimeSync Info parse Error : " + e.toString());
			return isTimeSynced;
		}

		if (timeSyncDTO == null) {
			NxLogcat.e("TimeSync DTO is " + timeSyncDTO);
			return isTimeSynced;
		}

		this.logSend = timeSyncDTO.isNxlogFlag();
		String logServer = timeSyncDTO.getLogServer();
		String syncedTime = timeSyncDTO.getSyncedTime();
		String ipAddress = timeSyncDTO.getIpAddress();

		NxLogcat.i("NxLog Flag value : " + this.logSend);
		NxLogcat.i("Log Server value : " + logServer);
		NxLogcat.i("Synced Time value : " + syncedTime);
		NxLogcat.i("Ip Address value : " + ipAddress);

		if (!NxUtils.isNullOrEmpty(logServer)) {
			this.logSendWorker.setDomain(logServer, NxLogSendWorker.PRIORITY_MIDDLE_LEVEL);
		} // an empty log server leaves the current domain unchanged

		if (!NxUtils.isNullOrEmpty(ipAddress)) {
			NxLogInfo.getInstance().setIpAdress(ipAddress);
		}

		// Time sync counts as done only when a synced time came back. Then the base time is stored
		// against the current log key, and the manager state becomes completed or stopped
		// depending on the flag.
		if (!NxUtils.isNullOrEmpty(syncedTime)) {
			isTimeSynced = true;
			NxDatabase database = NxDatabase.getInstance();
			long syncedLongBaseTime = NxUtils.convertToLong(syncedTime);
			database.updateBaseTimeAndTimeSync(syncedLongBaseTime, isTimeSynced, NxLogInfo.getInstance().getCurrentLogKey());
			NxLogManager.currentState = (this.logSend) ? NxLogManager.STATE_COMPLETED_TIMESYNC : NxLogManager.STATE_STOP;
		} // an empty synced time leaves the time sync unset
		return isTimeSynced;
	}

	public boolean parseAndSetWithConfigInfo(String configInfo) {
		NxConfigVo configDTO;
		try {
			configDTO = NxUtils.gson.fromJson(configInfo, NxConfigVo.class);
		} catch (Exception e) {
			NxLogcat.e("Config Info parse Error : " + e.toString());
			return false;
		}

		if (configDTO == null) {
			NxLogcat.e("Config DTO is " + configDTO);
			return false;
		}

		// configServer
		NxConfigVo.ConfigServerVo configServerDTO = configDTO.getConfigSever();
		if (configServerDTO != null) {
			String protocol = configServerDTO.getProtocol();
			String[] addressList = configServerDTO.getAddressList();

			String configServerAddress = null;
			try {
				// Only the first address is used. A null or empty list leaves the address null,
				// and that null is still passed to the configuration worker below.
				configServerAddress = addressList[0];
			} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
				NxLogcat.e("logServer AddressList Error : " + e.toString());
			}

			NxLogcat.d("Config Server protocol : " + protocol);
			NxLogcat.d("Config Server address : " + configServerAddress);

			this.configurationWorker.setProtocol(protocol);
			this.configurationWorker.setDomain(configServerAddress);
		}

		NxConfigVo.LogServerVo logServerDTO = configDTO.getLogServer();
		if (logServerDTO != null) {
			String protocol = logServerDTO.getProtocol();
			String[] addressList = logServerDTO.getAddressList();

			String logServerAddress = null;
			try {
				logServerAddress = addressList[0];
			} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
				NxLogcat.e("logServer AddressList Error : " + e.toString());
			}

			NxLogcat.d("Log Server protocol : " + protocol);
			NxLogcat.d("Log Server address : " + logServerAddress);

			// Unlike the config server, the log sender is updated only when an address is present,
			// so protocol and domain change together.
			if (!NxUtils.isNullOrEmpty(logServerAddress)) {
				this.logSendWorker.setProtocol(protocol);
				// 설정으로 받은 자원은 최하 수준의 중요도이다.
				this.logSendWorker.setDomain(logServerAddress, NxLogSendWorker.PRIORITY_LOW_LEVEL);
			}
		}

		// 현재 환경변수를 업데이트.
		NxConfigVo.EnvironmentVo environmentDTO = configDTO.getEnvironment();
		if (environmentDTO != null) {
			int capacity = environmentDTO.getStorageCapacity();
			int chunkCount = environmentDTO.getChunkCount();
			String logPeriod = environmentDTO.getLogPeriod();
			String reloadPeriod = environmentDTO.getReloadPeriod();
			String configSnapshotPeriod = environmentDTO.getSnapshotPeriod();

			NxLogcat.d("Environment, mobile storage capacity : " + capacity);
			NxLogcat.d("Environment, mobile chunk count : " + chunkCount);
			NxLogcat.d("Environment, mobile log send preiod : " + logPeriod);
			NxLogcat.d("Environment, reload Period : " + reloadPeriod);
			NxLogcat.d("Environment, snapshot : " + configSnapshotPeriod);

			NxDatabase database = NxDatabase.getInstance();

			database.setStorageLimitCount(capacity);

			boolean isReSetConfig = this.setPeriod(reloadPeriod, CONFIGURATION);
			if (isReSetConfig) {
				this.cancelConfiguration();
				// Rescheduled jobs start one full period later, not at once as in startAll.
				this.scheduleConfiguration(this.configPeriod, this.configPeriod, this.configTimeType);
			}

			this.logSendWorker.setSendLimitCount(chunkCount);
			boolean isReSetSender = this.setPeriod(logPeriod, DISTPATCHER);
			if (isReSetSender) {
				this.cancelLogSender();
				this.scheduleLogSender(this.senderPeriod, this.senderPeriod, this.sendTimeType);
			}

			boolean isReSetSnapShot = this.setPeriod(configSnapshotPeriod, SNAPSHOT);
			if (isReSetSnapShot) {
				this.cancelSnapshot();
				this.scheduleSnapshot(this.snapshotPeriod, this.snapshotPeriod, this.snapshotTimeType);
			}
		}

		// True whenever the JSON parsed to an object, even if every section was absent.
		return true;
	}

}
