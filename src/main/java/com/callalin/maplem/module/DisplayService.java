/*
 * An Android service that streams the device screen over RTMP through the rtplibrary's
 * RtmpDisplay, which is kept in static fields so callers can set it up before the service starts.
 * The expected order is: init stores the context and checker and builds the display; SendIntent
 * supplies the screen-capture intent; SetData stores that intent's result; then starting the
 * service with an "endPoint" extra, plus optional "hasMicPermission", prepares and starts the
 * stream. Each connection event posts a status notification and is forwarded to the caller's
 * checker. onCreate sets up the channel and the foreground notification, and onDestroy stops the
 * stream. Below Lollipop most calls return early or do nothing.
 */
package com.callalin.maplem.module;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pedro.rtplibrary.base.DisplayBase;
import com.pedro.rtplibrary.rtmp.RtmpDisplay;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public class DisplayService extends Service
{
	private static String TAG = "MapleM-DisplayService";
	/**
	 * The capture permission result from SetData, applied to the display in prepareStreamRtp.
	 */
	private static int resultCode;
	private static Intent data;
	private static DisplayBase displayBase;
	private static int notifyId = 123456;
	private static String channelId = "com.callalin.maplem.module";
	private static NotificationManager notificationManager;
	private static Context contextApp;
	private static ConnectCheckerRtmp activityChecker;
	
	/**
	 * Each connection event replaces the one status notification, all posted under notifyId, and
	 * is handed on to the checker init was given.
	 */
	private static ConnectCheckerRtmp connectCheckerRtmp = new ConnectCheckerRtmp()
	{
		@Override public void onConnectionSuccessRtmp()
		{
			ShowNotification("Stream started");
			Log.e(TAG, "RTP service destroy");
			activityChecker.onConnectionSuccessRtmp();
		}

		@Override public void onConnectionFailedRtmp(String reason)
		{
			ShowNotification("Stream connection failed");
			Log.e(TAG, "RTP service destroy");
			activityChecker.onConnectionFailedRtmp(reason);
		}

		@Override public void onNewBitrateRtmp(long bitrate)
		{
			activityChecker.onNewBitrateRtmp(bitrate);
		}

		@Override public void onDisconnectRtmp()
		{
			ShowNotification("Stream stopped");
			activityChecker.onDisconnectRtmp();
		}

		@Override public void onAuthErrorRtmp()
		{
			ShowNotification("Stream auth error");
			activityChecker.onAuthErrorRtmp();
		}

		@Override public void onAuthSuccessRtmp()
		{
			ShowNotification("Stream auth success");
			activityChecker.onAuthSuccessRtmp();
		}
	};

	/**
	 * Per instance, so a later start command without extras reuses the last endpoint this instance
	 * received.
	 */
	private String endPoint = null;

	/**
	 * Keeps the context for ShowNotification and the caller's checker, and builds the RTMP display
	 * early, so SendIntent has an object to ask for the capture intent.
	 */
	public static void init(Context context, ConnectCheckerRtmp checker)
	{
		contextApp = context;
		activityChecker = checker;
		if(displayBase == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				displayBase = new RtmpDisplay(context, true, connectCheckerRtmp);
			}
		}
	}

	/**
	 * Must run before the service starts streaming, since prepareStreamRtp passes these values to
	 * setIntentResult.
	 */
	public static void SetData(int pResultCode, Intent pData)
	{
		resultCode = pResultCode;
		data = pData;
	}

	/**
	 * Null when init has not built a display or when running below Lollipop.
	 */
	public static Intent SendIntent()
	{
		Intent intent = null;
		if(displayBase != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				intent = displayBase.sendIntent();
			}
		}
		return intent;
	}

	public static boolean isStreaming() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
		if(displayBase != null) {
			return displayBase.isStreaming();
		}
		return false;
	}

	public static boolean isRecording() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
		if(displayBase != null) {
			return displayBase.isRecording();
		}
		return false;
	}

	/**
	 * Depends on init for contextApp and on onCreate for notificationManager. The icon is looked
	 * up by name at runtime, and getIdentifier returns 0 if no such drawable exists.
	 */
	private static void ShowNotification(String text) {
		int notiIcon = contextApp.getResources().getIdentifier("mapleicon_status", "drawable", contextApp.getPackageName());
		Notification notification = new NotificationCompat.Builder(contextApp, channelId)
				.setContentTitle("MapleStory M Streaming")
				.setSmallIcon(notiIcon)
				.setContentText(text).build();
		notificationManager.notify(notifyId, notification);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// On Android O and later, the channel must exist before anything is posted under
		// channelId.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}
		StartForegroundService();

	}

	/**
	 * Only above Android O (strictly greater) does this service go to the foreground, with an
	 * empty ongoing notification under the status icon.
	 */
	private void StartForegroundService() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
		{
			Notification notification = new NotificationCompat.Builder(this, channelId)
					.setSmallIcon(getResources().getIdentifier("mapleicon_status", "drawable", getPackageName()))
					.setOngoing(true)
					.setContentTitle("")
					.setContentText("").build();
			// Id 1 differs from notifyId, so the status notifications sit beside the foreground
			// notification rather than replacing it.
			startForeground(1, notification);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "RTP Display Service destory");
		stopStream();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "RTP Display service started");

		// Audio stays off when the intent carries no extras.
		boolean withAudio = false;
		if (intent != null && intent.getExtras() != null)
		{
			endPoint = intent.getExtras().getString("endPoint");
			withAudio = intent.getExtras().getBoolean("hasMicPermission");
		}

		// Without an endpoint, a start command only logs.
		if (endPoint != null)
		{
			prepareStreamRtp();
			startStreamRtp(endPoint, withAudio);
		}

		// START_STICKY lets the system recreate the service after it is killed; the restart may
		// pass a null intent.
		return START_STICKY;
	}

	/**
	 * Stops only a stream that is running, so calling it when idle does nothing.
	 */
	private void stopStream()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		if (displayBase != null && displayBase.isStreaming())
		{
			displayBase.stopStream();
		}
	}

	/**
	 * Stops any running stream before applying the stored capture result again. A non-RTMP
	 * endpoint is only logged.
	 */
	private void prepareStreamRtp()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		stopStream();

		if (endPoint.startsWith("rtmp"))
		{
			if (displayBase == null)
			{
				displayBase = new RtmpDisplay(getApplicationContext(), true, connectCheckerRtmp);
			}
			Log.d(TAG, "RTMP Prepared Stream");
			displayBase.setIntentResult(resultCode, data);
		}
		else
		{
			Log.d(TAG, "url is not RTMP");
		}
	}

	private void startStreamRtp(String endPoint, boolean hasMicPermission)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		// A second start while already streaming does nothing.
		if (!displayBase.isStreaming())
		{
			// Audio is prepared only after video succeeds and only with mic permission, and
			// startStream runs only when the video is prepared.
			if (displayBase.prepareVideo())
			{
				if (hasMicPermission)
				{
					displayBase.prepareAudio();
				}
				Log.d(TAG, "RTMP START Stream");
				displayBase.startStream(endPoint);
			}
			else
			{
				Log.d(TAG, "not prepared video or audio");
			}
		}
		else
		{
			Log.d(TAG, "already Streaming");
		}

	}
}
