/*
 * Builds one reusable notification template at construction and posts it under caller-chosen ids,
 * either as a plain alert or with a progress bar. The constructor registers the channel on API 26+
 * and then sets up the builder: the tap intent, a small icon with an optional accent colour, and
 * the large icon. Both SendNotification overloads overwrite title, text, progress and priority on
 * the shared builder before posting. Posting again with the same code updates that notification.
 * If the context is null or channel setup fails, the builder and manager stay null.
 */
package com.callalin.maplem.module;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class Notification {
	private static final String TAG = "Notification";
	private static final String CHANNEL_ID = "com.callalin.maplem.module";
	private NotificationCompat.Builder mNotifyBuilder;
	private NotificationManagerCompat notificationManager;
	private static int newId = 0;

	/**
	 * Pre-increments the shared static counter, so the first id is 1. Synchronized so that
	 * concurrent callers get distinct ids.
	 */
	static synchronized int MakeNewId() {
		return ++newId;
	}

	Notification(Context context) {
		// The builder is created only when channel registration succeeds.
		if(context != null && createNotificationChannel(context)) {
			mNotifyBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setWhen(System.currentTimeMillis());
			setContentIntent(context, mNotifyBuilder);
			// If the status icon is missing, the app icon is used instead, and no accent colour is
			// set.
			if(setSmallIcon(context, mNotifyBuilder, "mapleicon_status"))
				setIconColor(context, mNotifyBuilder, "com.callalin.nxgcmnoti.color");
			else
				setSmallIcon(context, mNotifyBuilder, "app_icon");
			// The large icon is always the app icon, whichever small icon was chosen.
			setLargeIcon(context, mNotifyBuilder, "app_icon");
			notificationManager = NotificationManagerCompat.from(context);
		}
	}

	public void SendNotification(int code, String title, String message) {
		// The builder is shared, so setProgress(0, 0, false) clears any bar left by a progress
		// post. Alert-once is turned off so each plain notice alerts again.
		mNotifyBuilder.setContentTitle(title)
				.setContentText(message)
				.setProgress(0, 0, false)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setOnlyAlertOnce(false);
		notificationManager.notify(code, mNotifyBuilder.build());
	}

	public void SendNotification(int code, String title, String message, long total, long current) {
		// A non-positive total means the size is unknown, so a plain notification without a bar is
		// posted.
		if(total <= 0) {
			SendNotification(code, title, message);
			return;
		}
		// Clamped so the bar never shows more than full.
		if(current > total) {
			current = total;
		}
		// scale down until the values fit in an int for the progress bar
		while( total > Integer.MAX_VALUE ) {
			// Both values are divided together to keep their ratio: a 5368709120 total becomes
			// 5242880 after one pass, which fits in an int.
			total /= 1024;
			current /= 1024;
		}
		// Low priority and alert-once keep repeated progress updates for the same code from
		// sounding each time.
		mNotifyBuilder.setContentTitle(title)
				.setContentText(message)
				.setProgress((int)total, (int)current, false)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setOnlyAlertOnce(true);
		notificationManager.notify(code, mNotifyBuilder.build());
	}

	private void setContentIntent(Context context, NotificationCompat.Builder builder) {
		// Tapping starts an intent for the runtime class of the constructing context, with request
		// code 0. FLAG_IMMUTABLE is set on API 23+, and no flags are set below that.
		builder.setContentIntent(PendingIntent.getActivity(
				context,
				0,
				new Intent(context, context.getClass()),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
		);
	}

	private Boolean setSmallIcon(Context context, NotificationCompat.Builder builder, String name) {
		try {
			// getIdentifier returns 0 when no drawable has that name. That case is turned into an
			// exception so the method returns false and the caller falls back to app_icon.
			int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			if (id == 0) {
				throw new Resources.NotFoundException(name);
			}
			builder.setSmallIcon(id);
			return true;
		} catch(Exception e) {
			Log.e(TAG, "Failed to set notification small icon " + name);
		}
		return false;
	}

	private void setLargeIcon(Context context, NotificationCompat.Builder builder, String name) {
		try {
			Resources res = context.getResources();
			// Any failure is only logged, which leaves the notification without a large icon.
			builder.setLargeIcon(BitmapFactory.decodeResource(
					res,
					res.getIdentifier(name, "drawable", context.getPackageName())));
		} catch(Exception e) {
			Log.e(TAG, "Failed to set notification large icon " + name);
		}
	}

	private void setIconColor(Context context, NotificationCompat.Builder builder, final String name) {
		try {
			// The colour comes from the application's manifest meta-data under the given key.
			Integer color = getApiInteger(context, name);
			if (color != null) {
				builder.setColor(color);
			}
		} catch(Exception e) {
			Log.e(TAG, "Failed to set notification icon color");
		}
	}

	private Integer getApiInteger(Context context, final String name) {
		Integer retValue = null;
		try {
			PackageManager pm = context.getPackageManager();
			String pkgName = context.getPackageName();
			ApplicationInfo ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// Bundle.getInt yields 0 for an absent key. Null is returned only when a lookup
			// throws, including a null metaData bundle caught as NullPointerException.
			retValue = metaData.getInt(name);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		return retValue;
	}

	private Boolean createNotificationChannel(Context context) {
		// api level 26 or above
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// Create the NotificationChannel, but only on API 26+
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "MapleStoryM", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("MapleStoryM notification channel");

			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			// Returning false here makes the constructor skip building.
			if (notificationManager == null)
				return false;
			notificationManager.createNotificationChannel(channel);
		}
		// Below API 26 no channel is needed, so setup counts as successful.
		return true;
	}
}
