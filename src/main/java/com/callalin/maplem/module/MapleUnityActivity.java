/*
 * Bridges a Unity game to Android by extending the Unity player activity: lifecycle, new-intent,
 * permission and activity-result events go to NPAccount, and deep-link URIs go to Adjust and to
 * the Unity object "TwitchStream". Public methods report device facts (storage, memory, display,
 * Wi-Fi, permissions) and open settings or social pages. A bundle pipeline keeps its state in the
 * downloaders and unpacker fields: non-null means a job exists, so a second start is refused until
 * the matching Stop call clears it. Progress notifications are skipped while the window has focus,
 * using the static hasFocus. Screen streaming needs InitRtmpDisplay first, then StartStreaming;
 * DisplayService is started from onActivityResult.
 */
package com.callalin.maplem.module;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.callalin.ngsm.Ngsm;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import kr.co.callalin.npaccount.NPAccount;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public class MapleUnityActivity extends UnityPlayerActivity {

    /**
     * Set by WifiConnected(), which returns nothing, so a caller reads this field right after
     * calling that method.
     */
    public boolean isWifiConnected = false;
    String empty = "";

    /**
     * Static, so every instance of the activity shares it; onWindowFocusChanged writes it and
     * HasFocus reads it to decide whether notifications are sent.
     */
    public static boolean hasFocus = true;

    /**
     * Non-null while a set of download tasks exists; both StartDownload overloads return false in
     * that state, and StopDownload cancels each task and sets this back to null.
     */
    AssetBundleDownloader[] downloaders = null;
    /**
     * Same rule as downloaders: StartUnpack returns false while this is set, and stopUnpack
     * cancels it and resets it to null.
     */
    AssetBundleUnPacker unpacker = null;
    /**
     * Created on first use by either SendNotification overload and reused after that.
     */
    Notification notification = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d( "Unity", "MapleUnityActivity onCreate" );

        // super.onCreate runs first so the Unity player exists before NPAccount and the
        // UnitySendMessage call below use the activity.
        super.onCreate( savedInstanceState );

        NPAccount.getInstance( this ).onActivityCreated( this, savedInstanceState  );

        // Sends model and OS release joined by "/", followed by the literal text "android_id"; for
        // example model "X1" on release "13" gives "X1/13/android_id".
        UnityPlayer.UnitySendMessage( "Main", "GetDeviceInfo", Build.MODEL + "/" + Build.VERSION.RELEASE + "/android_id" );

        // Hands the launch intent's URI to Adjust; getData() returns null when the activity was
        // started without one.
        Adjust.appWillOpenUrl( getIntent().getData() );

    }


    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent(intent);
        NPAccount.getInstance( this ).onNewIntent( intent );
        // setIntent makes later getIntent() calls return this newer intent instead of the one that
        // created the activity.
        setIntent( intent );


        //Adjust Deep Link
        Uri data = intent.getData();
        Adjust.appWillOpenUrl( data );
        twitchHandleIntent( data );
    }

    /**
     * Holds the last deep link as a string, or "" when the newest intent carried no URI.
     */
    private String                  resumedUri = null;
    /**
     * A null URL becomes "" rather than being skipped, so the Unity side receives
     * onDeepLinkActivated for every new intent, with or without a link.
     */
    private void twitchHandleIntent( Uri url )
    {

        if( url == null )
        {
            resumedUri = "";
        }
        else
        {
            Log.d( "Unity", "Twitch Handle Intent- url scheme" );
            resumedUri = url.toString();
        }

        UnityPlayer.UnitySendMessage( "TwitchStream", "onDeepLinkActivated", resumedUri );
    }


    protected void onDestroy()
    {
        Log.d( "Unity", "MapleUnityActivity onDestroy" );

        super.onDestroy();
    }

    protected void onPause()
    {

        Log.d( "Unity", "MapleUnityActivity onPause begin" );

        Log.d( "Unity", "MapleUnityActivity onPause start keyboard" );

        // The soft keyboard is closed before super.onPause so it is already gone when the Unity
        // player pauses.
        if( true == AndroidKeyboard.isVisible() )
        {
            Log.d( "Unity", "MapleUnityActivity onPause keyboard closing" );

            AndroidKeyboard.close();

            Log.d( "Unity", "MapleUnityActivity onPause keyboard closed" );
        }

        Log.d( "Unity", "MapleUnityActivity onPause keyboard ended" );

        Log.d( "Unity", "MapleUnityActivity onPause start super" );

        super.onPause();

        Log.d( "Unity", "MapleUnityActivity onPause super ended" );
    }

    protected void onResume()
    {
        Log.d( "Unity", "MapleUnityActivity onResume" );

        super.onResume();
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The static flag is written before super is called, so HasFocus already reflects the
        // change while the Unity player handles the event.
        MapleUnityActivity.hasFocus = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returns the path of the installed APK file.
     */
    public String GetPath()
    {
        return getPackageCodePath();
    }

    public String GetSOPath()
    {
        return getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Uses the app's external files directory only when external storage is mounted read-write;
     * read-only or missing storage falls back to internal storage.
     */
    public String GetFilePath()
    {
        return isExternalStorage( true ) ? getApplicationContext().getExternalFilesDir( null ).getPath()
                : getApplicationContext().getFilesDir().getPath();
    }

    // writable only accepts a read-write mount; otherwise a read-only mount is enough
    public static boolean isExternalStorage( boolean writable )
    {
        // State is read once so both comparisons see the same value; && binds tighter than ||, so
        // a read-only mount counts only when writable is false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals( state ) || !writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals( state );
    }

    /**
     * Shares its name with android.util.Log; Log.d inside still means the class, because a method
     * name cannot be the target of a qualified call.
     */
    public void Log( String _log )
    {
        Log.d("Unity", _log);
    }

    public void LogError( String _log )
    {
        Log.e("Unity", _log);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Every permission result goes to NPAccount; nothing else in this class handles one.
        NPAccount.getInstance( this ).onRequestPermissionsResult( this, requestCode, permissions, grantResults );
    }

    public boolean PermissiongGranted( String _per )
    {
        // Only PERMISSION_GRANTED counts as true; any denied state returns false.
        if( PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission( this, _per ) )
        {
            return true;
        }

        return false;
    }

    public boolean ShouldShowRequestPermission(String _per) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, _per);
    }

    /**
     * Opens the system app-details screen for the given package; any exception, such as no
     * activity to handle the intent, is caught here, so the caller gets no signal.
     */
    public void ShowSettings( String _packageName) {
        try {
            Uri packageUri = Uri.parse("package:" + _packageName);

            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(packageUri);

            startActivity(intent);

        } catch( Exception e )
        {

        }
    }

    /**
     * StartStreaming passes this code to startActivityForResult, and onActivityResult matches it
     * to start screen streaming.
     */
    private final int REQUEST_CODE_STREAM = 179;
    private final int REQUEST_CODE_RECORD = 190;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // NPAccount sees every result first, whichever request produced it.
        NPAccount.getInstance(this).onActivityResult(this, requestCode, resultCode, data);

        // The streaming path runs only for this request code with RESULT_OK and non-null data, so
        // a cancelled capture request starts nothing.
        if (data != null && requestCode == REQUEST_CODE_STREAM && resultCode == RESULT_OK) {
            // The capture result is handed to DisplayService before the intent is built; the
            // endpoint comes from rtmpUrl saved by StartStreaming, and the mic flag reflects the
            // RECORD_AUDIO grant at this moment.
            DisplayService.SetData(resultCode, data);
            Intent intent = new Intent(this, DisplayService.class);
            intent.putExtra("endPoint", rtmpUrl);
            intent.putExtra("hasMicPermission", PermissiongGranted(Manifest.permission.RECORD_AUDIO));
            Log.d("Unity", "RTMP URL:" + rtmpUrl);
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                startService(intent);
            }
            Log.d("Unity", "start DiplayService");
        }
    }

    /**
     * Reports true only when the active network exists, is available, is Wi-Fi and is CONNECTED or
     * CONNECTING; every other path, including a missing ConnectivityManager, falls through to
     * false.
     */
    public void WifiConnected() {

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI
                        && (info.getState() == NetworkInfo.State.CONNECTED || info.getState() == NetworkInfo.State.CONNECTING)) {
                    isWifiConnected = true;
                    return;
                }
            }
        }

        isWifiConnected = false;

    }

    public String GetMemInfo()
    {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        android.app.ActivityManager  activityManager = (android.app.ActivityManager) getSystemService( ACTIVITY_SERVICE );
        activityManager.getMemoryInfo( memInfo );

        // values in MiB
        String memInfoStr = String.format( "%d %d %d %d %d %d %d %d %d",
                (long)( memInfo.availMem * 9.536743e-07F )  // Phsycial memory
                ,(long)( memInfo.totalMem * 9.536743e-07F )  // Phsycial memory
                ,(long)( memInfo.threshold * 9.536743e-07F )  // Phsycial memory
                ,( memInfo.lowMemory ? 1 : 0 )  // Phsycial memory
                ,(long)( Runtime.getRuntime().maxMemory() * 9.536743e-07F )  //Virtual memory
                ,(long)( Runtime.getRuntime().totalMemory() * 9.536743e-07F )
                ,(long)( Runtime.getRuntime().freeMemory() * 9.536743e-07F )
                ,(long)( Debug.getNativeHeapSize() * 9.536743e-07F )
                ,(long)( Debug.getNativeHeapAllocatedSize() * 9.536743e-07F )
        );
        return memInfoStr;
    }


    /**
     * Returns total system memory in bytes, unscaled, unlike the MiB values in GetMemInfo.
     */
    public long GetTotalMemorySize()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.totalMem;
    }


    public String GetNGSMVersion()
    {
        String strNgsmVer = "";

        // Returns "" when Ngsm.getInst() is null, so callers always get a string.
        if (Ngsm.getInst() != null)
        {
            strNgsmVer = Ngsm.getInst().getNativeVersion();
        }

        return strNgsmVer;
    }

    /**
     * Measures the system partition behind Environment.getRootDirectory(). On API 18 and up the
     * long getters are used; below that, the block size is cast to long before multiplying, so
     * 4096-byte blocks times 1000000 blocks gives 4096000000 instead of overflowing an int.
     */
    public long GetFreeSpace()
    {
        long freeSpace = 0;

        StatFs stat = new StatFs( Environment.getRootDirectory().getPath() );

        if( android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 <= android.os.Build.VERSION.SDK_INT )
        {
            freeSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        }
        else
        {
            freeSpace = stat.getAvailableBlocks() * (long)stat.getBlockSize();
        }

        return freeSpace;
    }

    /**
     * Total size of the same partition, computed from block count times block size with the same
     * API-level split and long cast as GetFreeSpace.
     */
    public long GetTotalSpace()
    {
        long totalSpace = 0;

        StatFs stat = new StatFs( Environment.getRootDirectory().getPath() );

        if( android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 <= android.os.Build.VERSION.SDK_INT )
        {
            totalSpace = stat.getBlockCountLong() * stat.getBlockSizeLong();
        }
        else
        {
            totalSpace = stat.getBlockCount() * (long)stat.getBlockSize();
        }

        return totalSpace;
    }

    /**
     * Same calculation as GetFreeSpace, but for the data partition from
     * Environment.getDataDirectory().
     */
    public long GetFreeDataSpace()
    {
        long freeSpace = 0;

        StatFs stat = new StatFs( Environment.getDataDirectory().getPath() );

        if( android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 <= android.os.Build.VERSION.SDK_INT )
        {
            freeSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        }
        else
        {
            freeSpace = stat.getAvailableBlocks() * (long)stat.getBlockSize();
        }

        return freeSpace;
    }

    /**
     * Total size of the data partition, built the same way as GetTotalSpace.
     */
    public long GetTotalDataSpace()
    {
        long totalSpace = 0;

        StatFs stat = new StatFs( Environment.getDataDirectory().getPath() );

        if( android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 <= android.os.Build.VERSION.SDK_INT )
        {
            totalSpace = stat.getBlockCountLong() * stat.getBlockSizeLong();
        }
        else
        {
            totalSpace = stat.getBlockCount() * (long)stat.getBlockSize();
        }

        return totalSpace;

    }

    /**
     * Free space on the primary external storage directory, with the same API-level split.
     */
    public long GetFreeExternalSpace()
    {
        long freeSpace = 0;

        StatFs stat = new StatFs( Environment.getExternalStorageDirectory().getPath() );

        if( android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 <= android.os.Build.VERSION.SDK_INT )
        {
            freeSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        }
        else
        {
            freeSpace = stat.getAvailableBlocks() * (long)stat.getBlockSize();
        }

        return freeSpace;
    }

    /**
     * Total size of the primary external storage directory.
     */
    public long GetTotalExternalSpace()
    {
        long totalSpace = 0;

        StatFs stat = new StatFs( Environment.getExternalStorageDirectory().getPath() );

        if( android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 <= android.os.Build.VERSION.SDK_INT )
        {
            totalSpace = stat.getBlockCountLong() * stat.getBlockSizeLong();
        }
        else
        {
            totalSpace = stat.getBlockCount() * (long)stat.getBlockSize();
        }

        return totalSpace;
    }

    /**
     * Pixel width of the default display as reported now, so it follows the current orientation;
     * GetDisplayHeight reads the same metrics.
     */
    public int GetDisplayWidth()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        return metrics.widthPixels;
    }

    public int GetDisplayHeight()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        return metrics.heightPixels;
    }

    public void ShowTwitterPage()
    {
        Intent intent = null;
        try
        {
            // getPackageInfo throws NameNotFoundException when the Twitter app is absent, which
            // sends control to the catch and the web URL instead of the app URI.
            getPackageManager().getPackageInfo("com.twitter.android", 0);
            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=TWITTER_USER_ID"));
        }
        catch (Exception e)
        {
            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleGame_JP"));
        }

        startActivity( intent );
    }

    public void ShowFacebook(String lang)
    {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        // GetFacebookPageURL also rewrites FacebookLinker.RT_URL for the chosen language, so the
        // fallback below opens that language's web page.
        facebookIntent.setData(Uri.parse(FacebookLinker.GetFacebookPageURL(this, lang)));
        try
        {
            startActivity(facebookIntent);
        }
        catch (Exception e)
        {
            // If no activity can open the app URI, the same intent is retried with the web URL.
            facebookIntent.setData(Uri.parse(FacebookLinker.RT_URL));
            startActivity(facebookIntent);
        }
    }

    public long GetFileSize( String _fileName )
    {
        File _file = new File( _fileName );

        // -1 marks a missing file, so it is not confused with an existing empty file of length 0.
        return _file.exists() ? _file.length() : -1;
    }

    public boolean StartDownload(String[] urls, String path, long totalSize, String title, String message, String titles, int notifyIntervalMS)
    {
        if (downloaders != null)
        {
            return false;
        }

        // One notification id is made per job and shared by all of its downloader tasks.
        int id = Notification.MakeNewId();
        BundleDownloadInfo info = new BundleDownloadInfo( this )
                .SetNotification( id, title, message, titles, notifyIntervalMS )
                .SetDownload( urls, path, totalSize );
        // Every downloader gets the same BundleDownloadInfo object.
        downloaders = setDownloaders( info );
        startDownloader( downloaders );
        return true;
    }

    /**
     * Three cases: no pack files falls back to the plain download; pack files with URLs downloads
     * and unpacks together; pack files without URLs only unpacks the local files.
     */
    public boolean StartDownload( String[] urls, String downloadPath, long totalSize, String[] packFiles, long[] fileSizes, String rootDirectoryPath, String title, String message, String titles, String titlesUnpacking, int notifyIntervalMS )
    {
        if ( downloaders != null )
        {
            return false;
        }

        if( packFiles != null && packFiles.length != 0 )
        {
            if( urls != null && urls.length != 0 )
            {
                int id = Notification.MakeNewId();
                BundleDownloadInfo info = new BundleDownloadInfo(this).SetNotification(id, title, message, titles, notifyIntervalMS).SetDownload(urls, downloadPath, totalSize );
                downloaders = setDownloaders( info );

                // Reuses the download's notification id, so download and unpack update the same
                // notification; notifyIntervalMS > 0 becomes the notify flag.
                BundleUnpackInfo unpackInfo = new BundleUnpackInfo( this ).SetNotification( id, title, message, titlesUnpacking, notifyIntervalMS > 0 )
                    .SetPackFiles( packFiles, fileSizes ).SetCachePath( downloadPath ).SetRootPath( rootDirectoryPath );

                // 서버list 기반 압축풀기
                unpacker = setUnPacker( unpackInfo, false ); // 다운로드 하자마자 푸는 unpack은 notification등의 작업을 하지 않는다.
                // Links the unpacker to the shared download info, then starts it before the
                // downloaders; with unpacker set, a later StartUnpack returns false until
                // StopUnpack.
                info.SetUnPacker( unpacker );
                startUnPacker(unpacker);

                startDownloader( downloaders );

                return true;
            }
            else // server리스트가 없다면.. 로컬 압축풀기 작업만 한다.
            {
                // notifyIntervalMS > 0 is passed as the notifyProgress flag of StartUnpack.
                return StartUnpack(packFiles, fileSizes, downloadPath, rootDirectoryPath, title, message, titlesUnpacking, (notifyIntervalMS > 0) );
            }
        }

        // Reached when packFiles is null or empty; both overloads share the downloaders guard.
        return StartDownload(urls, downloadPath, totalSize, title, message, titles, notifyIntervalMS);
    }

    /**
     * cancel(true) may interrupt each running task; clearing the array lets a new StartDownload go
     * ahead. The unpacker is left alone; StopUnpack stops it.
     */
    public void StopDownload()
    {
        if (downloaders == null)
        {
            return;
        }

        for (AssetBundleDownloader downloader : downloaders)
        {
            downloader.cancel(true);
        }

        downloaders = null;
    }

    public boolean StartUnpack(String[] files, long[] filesize, String cachePath, String rootPath, String title, String message, String titles, boolean notifyProgress)
    {
        if ( unpacker != null )
        {
            return false;
        }

        // Stays true: past the guard this method always returns true.
        boolean bReturn = true;

        int id = Notification.MakeNewId();

        BundleUnpackInfo info = new BundleUnpackInfo( this ).SetNotification( id, title, message, titles, notifyProgress )
            .SetPackFiles( files, filesize ).SetCachePath( cachePath ).SetRootPath( rootPath );

        // SetFinal(true) and EnableNotification mark this stand-alone unpack, unlike the one built
        // in the download overload with SetFinal(false).
        unpacker = setUnPacker( info, true ); // 항상 notification을 쏴준다.

        unpacker.EnableNotification();
        startUnPacker(unpacker);
        return bReturn;
    }

    public void StopUnpack()
    {
        stopUnpack();
    }

    private void stopUnpack()
    {
        if (unpacker == null)
        {
            return;
        }

        unpacker.cancel(true);
        unpacker = null;
    }

    /**
     * Task count is the smallest of 4, processor count minus 1 and info.length(), raised to at
     * least 1. Examples: 8 cores and 10 entries give 4; 8 cores and 3 entries give 3; 1 core gives
     * 0, raised to 1.
     */
    private static AssetBundleDownloader[] setDownloaders( BundleDownloadInfo info )
    {
        int maxThreadCount = Math.min( 4, Math.min( (Runtime.getRuntime().availableProcessors() - 1) , info.length() ) );
        maxThreadCount = Math.max(1, maxThreadCount);

        AssetBundleDownloader[] downloads = new AssetBundleDownloader[ maxThreadCount ];

        for( int i = 0; i < downloads.length; ++i )
        {
            downloads[i] = new AssetBundleDownloader( info );
        }

        return downloads;
    }

    private AssetBundleUnPacker setUnPacker( BundleUnpackInfo info, boolean isfinal )
    {
        return new AssetBundleUnPacker( info ).SetFinal(isfinal);
    }

    private void startDownloader( AssetBundleDownloader[] downloaderList )
    {
        for( int i = 0; i < downloaderList.length; ++i )
        {
            // THREAD_POOL_EXECUTOR lets the tasks run in parallel; plain execute() would run
            // AsyncTasks one after another on a serial executor.
            downloaderList[i].executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
    }

    private void startUnPacker( AssetBundleUnPacker unPacker )
    {
        unPacker.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    public boolean HasFocus()
    {
        return hasFocus;
    }

    // 포커스가 있을때는 설정하지 않도록.
    public void SendNotification( int notificationId, String title, String message )
    {
        // Returns before doing anything while the window has focus, so no notification object is
        // created then either.
        if( true == HasFocus() ) return;

        try
        {
            if( null == notification )
            {
                notification = new Notification(this);
            }
            // Exceptions from creating or sending are printed and not rethrown, so a failed
            // notification never stops the caller.
            notification.SendNotification( notificationId, title, message );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Same focus rule and lazy creation as the overload above, but also passes total and
     * downloaded sizes to the notification.
     */
    public void SendNotification( int notificationId, String title, String message, long totalSize, long downloadSize )
    {
        if( true == HasFocus() ) return;

        try
        {
            if( null == notification )
            {
                notification = new Notification(this);
            }

            notification.SendNotification(notificationId, title, message, totalSize, downloadSize);
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void SetProgress( int notificationId, String format, long totalSize, long downloadSize )
    {
        // ":N0" is removed, then {0} becomes the downloaded size and {1} the total, each shown in
        // MB (suffix index 2). Example: "{0:N0}/{1:N0}" becomes "{0}/{1}" before substitution.
        String title = format.replace( ":N0", "" ).replace( "{0}", SizeValue.FromLong( downloadSize, 2 ) )
                .replace( "{1}", SizeValue.FromLong( totalSize, 2 ) );

        // a "[...]" part of the text is moved into the message
        int start = title.indexOf( '[' );
        int end = title.indexOf( ']', start );
        String message;
        if( start >= 0 && end > start )
        {
            // end is moved past ']' so the substring keeps both brackets; replace then removes
            // every occurrence of that text from the title.
            end++;
            message = title.substring( start, end );
            title = title.replace( message, "" );
        }
        else
        {
            message = "";
        }

        SendNotification( notificationId, title, message, totalSize, downloadSize );
    }

    public void InitRtmpDisplay()
    {
        Log.d("Unity", "Init RtmpDisplay");
        // Each callback posts its Toast through runOnUiThread, because Toasts are shown on the UI
        // thread.
        connectCheckerRtmp = new ConnectCheckerRtmp() {
            @Override
            public void onConnectionSuccessRtmp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapleUnityActivity.this, "Connection success", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onConnectionFailedRtmp(final String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapleUnityActivity.this, "Connection failed", Toast.LENGTH_SHORT)
                                .show();
                        // A failed connection also stops DisplayService, so the stream does not
                        // keep running after the failure.
                        stopService(new Intent(MapleUnityActivity.this, DisplayService.class));
                    }
                });
            }

            @Override
            public void onDisconnectRtmp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapleUnityActivity.this, "Disconnected", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            @Override
            public void onAuthErrorRtmp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapleUnityActivity.this, "Auth Error", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onAuthSuccessRtmp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapleUnityActivity.this, "Auth Success", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            @Override
            public void onNewBitrateRtmp(long bitrate) {

            }
        };
        // InitRtmpDisplay must run before StartStreaming so the service is initialised; the service
        // hands every connection event on to this checker.
        DisplayService.init(this, connectCheckerRtmp);
    }
    /**
     * Kept in a field so the checker given to DisplayService.init stays referenced by the
     * activity.
     */
    private ConnectCheckerRtmp connectCheckerRtmp;

    /**
     * Written by StartStreaming and read later in onActivityResult, when the service intent gets
     * its endPoint extra.
     */
    private String rtmpUrl;
    public void StartStreaming( String _rtmpUrl )
    {
        Log.d("Unity", "StartStreaming");
        // The URL is stored before the capture request, since onActivityResult reads it after the
        // user answers; when already streaming, the URL is still overwritten.
        rtmpUrl = _rtmpUrl;
        if (!DisplayService.isStreaming())
        {
            // The result comes back to onActivityResult under REQUEST_CODE_STREAM.
            startActivityForResult(DisplayService.SendIntent(), REQUEST_CODE_STREAM);
        }
        else
        {
            Log.d("Unity", "StartStreaming- already streaming");
        }
    }

    public void StopStreaming()
    {
        // Stops DisplayService whether or not it is running.
        stopService(new Intent(this, DisplayService.class));

        Log.d("Unity", "StopStreaming");
    }

    public void ClearLog()
    {

    }

    public void StartLog()
    {

    }

    public void StopLog()
    {

    }

    public void OnLog( String param )
    {

    }

    public void HideNavigationBar()
    {

    }

    public int SendPacket( byte[] loginEncKey )
    {
        return 0;
    }

    public void ResetVolumeControlNormal()
    {
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
    }

    /**
     * Its fields are public, static and mutable; GetFacebookPageURL overwrites RT_PAGE_ID and
     * RT_URL on every call, and ShowFacebook relies on that for its fallback URL.
     */
    public static class FacebookLinker
    {

        //각 페이지 아이디
        public static String RT_PAGE_ID = "FACEBOOK_PAGE_ID_DEFAULT";
        public static String EN_PAGE_ID = "FACEBOOK_PAGE_ID_EN";

        public static String TH_PAGE_ID = "FACEBOOK_PAGE_ID_TH";
        public static String TW_PAGE_ID = "FACEBOOK_PAGE_ID_TW";

        //각 페이지 URL
        public static String RT_URL = "http://www.facebook.com/ExampleGame/";
        public static String EN_URL = "http://www.facebook.com/ExampleGame/";

        //태국용
        public static String TH_URL = "http://www.facebook.com/TH.ExampleGame/";
        // 대만용
        public static String TW_URL = "http://www.facebook.com/TW.ExampleGame/";

        public static String Facebook="com.facebook.katana";
        public static String FB_NEW="fb://facewebmodal/f?href="+RT_URL;
        public static String FB_OLD="fb://page/";

        public static String GetFacebookPageURL(Context context, String lang)
        {
            // "THA" picks the TH page, "TWN" the TW page, and anything else, null included, the EN
            // page.
            if ( "THA".equals( lang ) )
            {
                RT_PAGE_ID = TH_PAGE_ID;
                RT_URL = TH_URL;
            }
            else if ( "TWN".equals( lang ) )
            {
                RT_PAGE_ID = TW_PAGE_ID;
                RT_URL = TW_URL;
            }
            else
            {
                RT_PAGE_ID = EN_PAGE_ID;
                RT_URL = EN_URL;
            }

            final PackageManager packageManager = context.getPackageManager();

            try
            {
                // If the Facebook app package is installed, an app URI is returned: FB_OLD
                // followed by the chosen page id.
                PackageInfo info = packageManager.getPackageInfo(Facebook, 0);
                int versionCode = info.versionCode;
                return FB_OLD+RT_PAGE_ID;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // NameNotFoundException means the app is not installed, so the web URL for the
                // chosen language is returned; any other exception gives the same result.
                return RT_URL;
            }
            catch (Exception ex)
            {
                return RT_URL;
            }
        }
    }

}
