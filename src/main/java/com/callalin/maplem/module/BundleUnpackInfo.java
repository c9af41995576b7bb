/*
 * Tracks a list of pack files to unpack and the progress through them. SetPackFiles builds a
 * PackData for each non-empty name and keeps its index in the input arrays. Finished packs are
 * first collected with addDone and later dropped from the list by removeDone, and doneCount counts
 * both. Progress notifications appear only after EnableNotification and only when notifyProgress
 * was set; SetFinish posts the done notification and stops the unpack in the activity.
 */
package com.callalin.maplem.module;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class BundleUnpackInfo
{
	/**
	 * A name ending in ".table" loses that suffix and sets table: "a.table" becomes path "a" with
	 * table true, while "b" stays as it is.
	 */
	static class PackData
	{
		private final static String tableExt = ".table";
		private final static int tableLength = tableExt.length();
		
		boolean table;
		String path;
		/**
		 * Index in the arrays given to SetPackFiles, kept even when empty names are skipped: files
		 * {"x", "", "y"} give numbers 0 and 2.
		 */
		int number;
		long length;
		
		PackData(String path, int number, long length) {
			this.table = path.endsWith(tableExt);
			this.path = this.table ? path.substring(0, path.length() - tableLength) : path;
			this.number = number;
			this.length = length;
		}
	}
	
	private WeakReference<Context> contextRef;
	
	private int notificationId = 0;
	private String doneTitle;
	private String doneMessage;
	private String progressMessage;
	private boolean notificationEnabled = false;
	private boolean notifyProgress = false;
	
	private List<PackData> packs;
	private String cachePath;
	private String rootPath;
	private int totalCount;
	
	private List<PackData> done = new ArrayList<>();
	
	BundleUnpackInfo(Context context) {
		this.contextRef = new WeakReference<>(context);
	}
	
	/**
	 * The length array must be at least as long as files. Null or empty names are skipped and not
	 * counted, and totalCount is only incremented here, never reset.
	 */
	BundleUnpackInfo SetPackFiles(String[] files, long[] length) {
		packs = new ArrayList<>();
		
		for(int i = 0, size = files.length; i < size; ++i) {
			String str = files[i];
			if(str == null || str.length() == 0) { continue; }
			packs.add(new PackData(files[i], i, length[i]));
			totalCount++;
		}
		
		return this;
	}
	
	BundleUnpackInfo SetCachePath(String path) {
		this.cachePath = path;
		return this;
	}
	
	BundleUnpackInfo SetRootPath(String path) {
		this.rootPath = path;
		return this;
	}
	
	
	BundleUnpackInfo SetNotification(int id, String doneTitle, String doneMessage, String progressMessage, boolean notifyProgress) {
		this.notificationId = id;
		this.doneTitle = doneTitle;
		this.doneMessage = doneMessage;
		this.progressMessage = progressMessage;
		this.notifyProgress = notifyProgress;
		
		return this;
	}
	
	void EnableNotification() {
		notificationEnabled = true;
	}
	
	/**
	 * Only when the activity is still alive does this notify, stop the unpack and clear
	 * notificationEnabled.
	 */
	void SetFinish() {
		MapleUnityActivity act = (MapleUnityActivity)contextRef.get();
		if (act != null) {
			act.SendNotification(notificationId, doneTitle, doneMessage);
			act.StopUnpack();
			
			notificationEnabled = false;
		}
	}
	
	/**
	 * Progress is measured in packs, done out of totalCount, not in bytes.
	 */
	void SetProgress() {
		MapleUnityActivity act = (MapleUnityActivity)contextRef.get();
		if( notifyProgress && notificationEnabled && act != null) {
			act.SetProgress(notificationId, progressMessage, totalCount, doneCount());
		}
	}
	
	String GetCachePath() {
		return cachePath;
	}
	
	String GetRootPath() {
		return rootPath;
	}
	
	List<PackData> getPacks() {
		return packs;
	}
	
	/**
	 * Packs already removed plus those waiting in done. For example, totalCount 5 with 3 left in
	 * packs and 1 in done gives 5 - 3 + 1 = 3.
	 */
	int doneCount() {
		return packs != null ? totalCount - packs.size() + done.size() : totalCount;
	}
	
	boolean isEmpty() {
		return packs == null || packs.isEmpty();
	}
	
	/**
	 * removeAll matches by identity, because PackData does not override equals. Clearing done
	 * afterwards keeps those packs from being counted twice in doneCount.
	 */
	void removeDone() {
		if(packs == null) { return; }
		packs.removeAll(done);
		done.clear();
	}
	
	/**
	 * Removal is deferred, so packs stays unchanged until removeDone runs.
	 */
	void addDone(PackData data) {
		done.add(data);
	}
	
	
	
	
	
	
}
