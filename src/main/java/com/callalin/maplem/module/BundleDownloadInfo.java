/*
 * Holds the shared state for one bundle download: a URL list handed out by index, running byte and
 * file counters, a count of active workers, and throttled progress notifications. The lock and the
 * atomic counters let concurrent callers use it. Each caller claims a URL with PopIndex and reads
 * it with GetUrl, adds to the counters with AddWritten and AddCount, and brackets its work with
 * AddThreadCount and ReduceThreadCount. SetFinish hands completion to the registered unpacker if
 * there is one, or posts the done notification itself, and then stops the download in the
 * activity. The context and the unpacker are held only through weak references.
 */
package com.callalin.maplem.module;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class BundleDownloadInfo
{
	private static final String TAG = "AssetBundle";
	
	private String cachePath;
	private String[] urls;
	/**
	 * The next index to hand out. Only PopIndex advances it, and it does so under the lock, so
	 * length and IsEmpty see the URLs not yet claimed.
	 */
	private int urlPtr;
	private int threadCount = 0;
	private AtomicLong totalWritten = new AtomicLong();
	private AtomicInteger totalCount = new AtomicInteger();
	private long totalSize = 0;
	
	private WeakReference<Context> contextRef;
	private int notificationId = 0;
	private String doneTitle;
	private String doneMessage;
	private String progressMessage;
	/**
	 * Interval in milliseconds, while nextNotiTime and nextRefreshTime are in System.nanoTime
	 * units.
	 */
	private long notifyIntervalMS;
	private long nextNotiTime;
	private long nextRefreshTime;
	private final Object lock = new Object();
	private WeakReference<AssetBundleUnPacker> unpackerRef;
	
	BundleDownloadInfo(Context context) {
		contextRef = new WeakReference<>(context);
	}
	
	/**
	 * Resets urlPtr to 0 so the list is handed out from the first URL, and returns this for
	 * chaining.
	 */
	BundleDownloadInfo SetDownload(String[] urls, String cachePath, long totalSize) {
		this.urls = urls;
		this.urlPtr = 0;
		this.cachePath = cachePath;
		this.totalSize = totalSize;
		
		return this;
	}
	
	
	/**
	 * An interval of 0 or less turns progress notifications off, because NotificationEnabled then
	 * always returns false.
	 */
	BundleDownloadInfo SetNotification(int id, String doneTitle, String doneMessage, String progressMessage, int notiIntervalMS) {
		this.notificationId = id;
		this.doneTitle = doneTitle;
		this.doneMessage = doneMessage;
		this.progressMessage = progressMessage;
		this.notifyIntervalMS = notiIntervalMS;
		
		return this;
	}
	
	/**
	 * Counts the URLs not yet claimed. For example, 5 URLs with urlPtr at 2 gives 3.
	 */
	int length() {
		return this.urls == null ? 0 : this.urls.length - this.urlPtr;
	}
	
	boolean IsEmpty() {
		return this.urls == null || (this.urlPtr >= this.urls.length);
	}
	
	String getCachePath() {
		return cachePath;
	}
	
	/**
	 * Reads and increments the pointer under the lock, so two callers never get the same index.
	 * With 3 URLs the calls return 0, 1, 2 and then -1.
	 */
	int PopIndex() {
		if(this.urls == null) { return -1; }
		int idx;
		synchronized (lock){
			idx = this.urlPtr;
			if (idx >= this.urls.length) { return -1; }
			++this.urlPtr;
		}
		return idx;
	}
	
	
	/**
	 * Returns null for an out-of-range index, so a -1 from PopIndex gives null here.
	 */
	String GetUrl(int idx) {
		if(this.urls == null || idx < 0 || idx >= this.urls.length) { return null; }
		return this.urls[idx];
	}
	
	void SetUnPacker( AssetBundleUnPacker unPacker) {
		this.unpackerRef = new WeakReference<>(unPacker);
	}
	
	boolean HasUnPacker() {
		AssetBundleUnPacker unPacker = unpackerRef != null ? unpackerRef.get() : null;
		return unPacker != null;
	}
	
	void SetEvent() {
		AssetBundleUnPacker unPacker = unpackerRef != null ? unpackerRef.get() : null;
		if (unPacker != null) {
			unPacker.SetEvent();
		}
	}
	
	/**
	 * Marks the unpacker final and wakes it. If the activity is still alive and there is no
	 * unpacker, the done notification is posted here; otherwise the unpacker's notification is
	 * enabled so that it reports the end itself.
	 */
	void SetFinish() {
		AssetBundleUnPacker unPacker = unpackerRef != null ? unpackerRef.get() : null;
		if(unPacker != null) {
			unPacker.SetFinal(true);
			unPacker.SetEvent();
		}
		
		MapleUnityActivity act = (MapleUnityActivity)contextRef.get();
		if(act == null) return;
		
		if(unPacker == null) {
			act.SendNotification(notificationId, doneTitle, doneMessage);
		} else {
			unPacker.EnableNotification();
		}
		act.StopDownload();
	}
	
	/**
	 * Reports bytes written against totalSize, at most once per notifyIntervalMS.
	 */
	void SetProgress() {
		MapleUnityActivity act = (MapleUnityActivity)contextRef.get();
		if(act != null && NotificationEnabled()) {
			act.SetProgress(notificationId, progressMessage, totalSize, totalWritten.get());
		}
	}
	
	/**
	 * Throttle check. After it returns true it blocks further calls for the interval; for example,
	 * 500 ms moves nextNotiTime 500,000,000 ns ahead.
	 */
	private boolean NotificationEnabled() {
		if(notifyIntervalMS <= 0) {
			return false;
		}
		
		long time = System.nanoTime();
		if(time < nextNotiTime) {
			return false;
		}
		nextNotiTime = time + notifyIntervalMS * 1000 * 1000;
		return true;
	}
	
	boolean NeedRefresh() {
		long time = System.nanoTime();
		if(time < nextRefreshTime) {
			return false;
		}
		
		// A fixed window of 10,000,000 ns, that is 10 ms, with no way to switch it off.
		nextRefreshTime = time + 1000 * 1000 * 10;
		return true;
	}
	
	long AddWritten(long written) {
		return totalWritten.addAndGet(written);
	}
	
	int AddCount() {
		return totalCount.addAndGet(1);
	}
	
	void AddThreadCount() {
		synchronized (lock) { ++threadCount; }
	}
	
	/**
	 * Returns the count after the decrement (for example 1 becomes 0), so the caller can tell it
	 * was the last worker.
	 */
	int ReduceThreadCount() {
		synchronized (lock) { return --threadCount; }
	}
	
	
	
}
