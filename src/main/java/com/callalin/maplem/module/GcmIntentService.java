/*
 * Routes push payloads either into the running Unity game or to the notification bar.
 * onHandleIntent takes GCM data messages on the IntentService worker thread, logs and drops those
 * whose extras mark them as from Google, and sends the rest down the same path onLocalPush offers
 * for pushes raised in the app. That path asks isRunningForeground: if so, the extras are
 * flattened to JSON and passed to Unity, otherwise sendNotification posts a notification that
 * reopens MapleUnityActivity. After routing, the intent goes back to GcmBroadcastReceiver to be
 * completed.
 */
package com.callalin.maplem.module;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GcmIntentService extends IntentService {
	public final static String TAG = "GCM Demo";
	/**
	 * Next notification id; also used as the PendingIntent request code, so each posted
	 * notification keeps its own tap intent.
	 */
	public static int NOTIFICATION_BAR_ID = 1;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Any other message type skips routing and goes straight to completing the wakeful
			// intent.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				if(isFromGoogle(intent))
				{
					Log.i(TAG, "Messsage from google");
				}
				else
				{
					// In the foreground the game takes the payload directly, so no notification is
					// posted.
					if (isRunningForeground(this))
					{
						// Calls OnReceiveNotification on the Unity game object NPAccount, with the
						// JSON string as its only argument.
						UnityPlayer.UnitySendMessage("NPAccount",
								"OnReceiveNotification",
								convertBundleToJsonString(extras));
					} else {
						sendNotification(this, extras);
					}
				}
				Log.i(TAG, "Received: " + extras.toString());
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Entry for pushes raised inside the app; unlike onHandleIntent it does no message type or
	 * isFromGoogle check and works from any Context.
	 */
	public static  void onLocalPush(Context context, Bundle extras){
		
		if (isRunningForeground(context))
		{
			UnityPlayer.UnitySendMessage("NPAccount","OnReceiveNotification",convertBundleToJsonString(extras));
		}
		else
		{
			sendNotification(context, extras);
		}
	}

	private static synchronized void sendNotification( Context ctx
										,Bundle extras) {
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);


	    // Each notification takes a fresh id, so new ones never replace earlier ones; the counter
	    // is static, taken under the class lock, and restarts at 1 with the process.
	    int curNotiID = NOTIFICATION_BAR_ID++;
		Intent intent = new Intent(ctx, MapleUnityActivity.class);
		// FLAG_IMMUTABLE is passed from API 23 (M) on; older versions get no flags.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, curNotiID, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		
		String mDrawableName = "ic_launcher";
		// Icon and title are looked up among the app's own resources.
		int resID = ctx.getResources().getIdentifier(mDrawableName,"drawable", ctx.getPackageName());
		// The message extra fills both the one-line text and the expanded big-text view, so long
		// messages stay readable when expanded.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
						.setSmallIcon(resID)
						.setContentTitle(ctx.getResources().getString(ctx.getResources().getIdentifier("app_name", "string", ctx.getPackageName())))
			    		.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("message")))
						.setContentText(extras.getString("message"));
	

		mBuilder.setContentIntent(contentIntent);
	
		mNotificationManager.notify(curNotiID, mBuilder.build());		
	}
	
	/**
	 * Missing strings become empty, a missing notificationID becomes 0 and missing booleans false.
	 * Example: message "hi" with meta "{"a":1}" gives message "hi" and meta as the nested object
	 * {"a":1}; meta "abc" fails to parse and is kept as the plain string "abc".
	 */
	private static String convertBundleToJsonString(Bundle extras)
	{
		JSONObject o = new JSONObject();
		
		String meta = extras.getString("meta");
		
		String msgType = extras.getString("msgType");
		String senderNPSN = extras.getString("senderNPSN");
		String message = extras.getString("message");
		int notificationID = extras.getInt("notificationID");
		boolean repeat = extras.getBoolean("repeat");
		boolean isLocalPush = extras.getBoolean("isLocalPush");

		try {
			o.put("msgType", msgType == null ? "":msgType);
			o.put("senderNPSN",senderNPSN == null ? "":senderNPSN);
			o.put("message", message == null ? "":message);
			o.put("notificationID", notificationID);
			o.put("repeat", repeat);
			o.put("isLocalPush", isLocalPush);
			
			try
			{
				JSONObject tmpObject = new JSONObject(meta);
				o.put("meta", tmpObject);
			}
			catch(JSONException ex)
			{
				// meta 정보가 제이슨 타입인지 확인용
				o.put("meta", meta);					
			}
			catch(Exception ex)
			{
				
				// Any other exception from parsing meta stores an empty string instead.
				o.put("meta","");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return o.toString();
		
	}
	
	private static boolean isRunningForeground(Context context)
	{
		 // Needs the screen on and the launcher activity's class name equal to the top activity's;
		 // a screen that is off makes this false even with the game on top.
		 return (isScreenOn(context) && getMainActivity(context).equals(getTopActivity(context)));
	}
	
	private static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	private static String getTopActivityPackageName(Context con) {
	  ActivityManager activityManager = (ActivityManager) con
	    .getSystemService(ACTIVITY_SERVICE);
	  List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
	    .getRunningTasks(1);
	  ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
	  return componentInfo.getPackageName();
	}
	
	/**
	 * Class name of the top activity in the most recently running task, read through
	 * getRunningTasks(1).
	 */
	private static String getTopActivity(Context con) {
	  ActivityManager activityManager = (ActivityManager) con
	    .getSystemService(ACTIVITY_SERVICE);
	  List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
	    .getRunningTasks(1);
	  ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
	  return componentInfo.getClassName();
	}
	
	/**
	 * The launcher activity's class, taken from the package manager's launch intent for this app's
	 * own package.
	 */
	private static String getMainActivity(Context ctx)
	{
		String pName = ctx.getPackageName();			
		Intent launchIntent =  ctx.getPackageManager().getLaunchIntentForPackage(pName);
		String className = launchIntent.getComponent().getClassName();
		
		return className;
	}
	
	/**
	 * True only when extras exist, contain both CMD and from, and the from value contains the text
	 * google; null extras give false.
	 */
	public static boolean isFromGoogle(Intent intent)
	{
		Bundle extra = intent.getExtras();
		if (extra != null)
        {
            if (extra.containsKey("CMD") && extra.containsKey("from") && extra.getString("from").contains("google"))
            	return true;
        }
		return false;
	}
}
