/*
 * Builds and stores one device-state snapshot log each time it runs, on whatever schedule its
 * caller sets. run writes a header through the shared log creator, then adds a body built from
 * system info after refreshing connection, memory and storage readings. It inserts the serialized
 * log under the current log key, stamped with uptime elapsed since the SDK's recorded init uptime.
 */
package com.callalin.nexonanalyticssdk;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

class NxSnapshotWorker implements Runnable {

	// Variables
	private NxLogInfo logInfo;
	private NxSystemInfo systemInfo;
	// Log Creator
	private NxLogCreator logCreator;

	public NxSnapshotWorker() {
		this.logInfo = NxLogInfo.getInstance();
		this.systemInfo = NxSystemInfo.getInstance();

		this.logCreator = new NxLogCreator(this.logInfo);
	}

	// Used just body
	public Map<String, Object> createSystemLogBody() {
		// Refreshed before reading so the values reflect this run rather than the previous
		// snapshot.
		systemInfo.loadConnectState();
		systemInfo.loadMemoryInfo();
		systemInfo.loadStorageInfo();

		Map<String, Object> body = new HashMap<>();

		body.put("os_name", systemInfo.getOsName());
		body.put("os_platform", systemInfo.getOsPlatform());
		body.put("device_name", systemInfo.getDeviceName());
		body.put("app_version", systemInfo.getVersionName());
		body.put("app_version_code", systemInfo.getVersionCode());
		body.put("app_locale", systemInfo.getAppLocale());
		body.put("country_name", systemInfo.getCountryName());
		body.put("total_storage", systemInfo.getTotalStorage());
		body.put("free_storage", systemInfo.getFreeStorage());
		body.put("usage_storage", systemInfo.getUsageStorage());
		body.put("total_memory", systemInfo.getTotalMem());
		body.put("free_memory", systemInfo.getFreeMem());
		body.put("usage_memory", systemInfo.getUsageMem());
		body.put("network_type", systemInfo.getNetworkType());

		return body;
	}

	@Override
	public void run() {
		NxDatabase database = NxDatabase.getInstance();

		this.logCreator.createHeaderLog();
		Map<String, Object> body = this.createSystemLogBody();
		this.logCreator.addBodyLog("NXLog_SystemSnapshotM", body);

		String log = this.logCreator.toString();

		// Insert snapshot log
		database.insertLog(log, this.logInfo.getCurrentLogKey(), SystemClock.uptimeMillis() - this.logInfo.getInitUpTime(),
				"NXLog_SystemSnapshotM",
				false);
	}

}
