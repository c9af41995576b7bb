/*
 * Launches MapleUnityActivity under Robolectric and calls the methods the engine's scripts call.
 * It checks the messages sent through UnityPlayer, the links handed to Adjust, the device facts
 * read back and the activities started. Before each test, AccountCalls is put into NPAccount's
 * static instance field so the test can see which callbacks reach the account SDK, and the field
 * is cleared afterwards. Shadows supply the memory, storage, display, network, permission and
 * package state, so each expected value can be worked out in the test.
 */
package com.callalin.maplem.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The game's activity as the Unity stand-in launches it, called as the engine's scripts call it. */
@RunWith(RobolectricTestRunner.class)
public class MapleUnityActivityTest {

    /** Takes NPAccount's place and notes what the game hands the account SDK. */
    static class AccountCalls extends NPAccount {
        /**
         * Calls are kept in arrival order, and the tests compare against the whole list or its
         * last entry.
         */
        final List<String> calls = new ArrayList<>();
        @Override public void onActivityCreated(Activity activity, Bundle state) { calls.add("created"); }
        @Override public void onNewIntent(Intent intent) { calls.add("newIntent " + intent.getData()); }
        @Override public void onActivityResult(Activity activity, int request, int result, Intent data) {
            calls.add("result " + request + "/" + result);
        }
        @Override public void onRequestPermissionsResult(Activity activity, int request, String[] permissions, int[] grants) {
            // Only the first permission and its grant are recorded.
            calls.add("permissions " + request + " " + permissions[0] + "=" + grants[0]);
        }
    }

    private final AccountCalls account = new AccountCalls();
    private MapleUnityActivity game;

    /**
     * Writes value into every static field of NPAccount whose type is NPAccount, so calls the
     * activity routes through that field reach this object.
     */
    private static void setAccount(NPAccount value) throws Exception {
        for (Field field : NPAccount.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == NPAccount.class) {
                field.setAccessible(true);
                field.set(null, value);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        setAccount(account);
        // sent and lastUrl are static, so clearing them keeps earlier tests' values out.
        UnityPlayer.sent.clear();
        Adjust.lastUrl = null;
    }

    @After
    public void tearDown() throws Exception {
        setAccount(null);
    }

    private MapleUnityActivity launch() {
        return game = Robolectric.setupActivity(MapleUnityActivity.class);
    }

    @Test
    public void launchTellsUnityAndHandsDeepLinksOn() {
        Uri launchLink = Uri.parse("maplem://open?from=ad");
        // Launching with a VIEW intent passes its link to Adjust during creation.
        ActivityController<MapleUnityActivity> controller = Robolectric.buildActivity(MapleUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, launchLink)).setup();
        game = controller.get();
        assertEquals(game, UnityPlayer.currentActivity);
        // Launch sends exactly one message, the device model, OS release and id joined by slashes.
        assertEquals(Arrays.asList("Main.GetDeviceInfo:" + android.os.Build.MODEL + "/"
                + android.os.Build.VERSION.RELEASE + "/android_id"), UnityPlayer.sent);
        assertEquals(launchLink, Adjust.lastUrl);

        Uri link = Uri.parse("maplem://twitch?code=7");
        // A new link goes to Adjust, replaces the activity's intent and is sent as an
        // onDeepLinkActivated message.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        assertEquals(link, Adjust.lastUrl);
        assertEquals(link, game.getIntent().getData());
        // An intent with no data clears lastUrl, and the message is still sent with an empty link.
        controller.newIntent(new Intent());
        assertEquals(null, Adjust.lastUrl);
        // subList(1, 3) skips the launch message.
        assertEquals(Arrays.asList("TwitchStream.onDeepLinkActivated:maplem://twitch?code=7",
                "TwitchStream.onDeepLinkActivated:"), UnityPlayer.sent.subList(1, 3));

        game.onActivityResult(42, Activity.RESULT_OK, null);
        // newIntent null comes from the intent without data, and the result code -1 is RESULT_OK.
        assertEquals(Arrays.asList("created", "newIntent " + link, "newIntent null", "result 42/-1"), account.calls);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceFactsAnswerWithThisDevicesValues() throws Exception {
        launch();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // All values are whole MiB, so the report's first four fields read 1536 4096 256 1, with
        // lowMemory true giving 1.
        memory.availMem = 1536L << 20;
        memory.totalMem = 4096L << 20;
        memory.threshold = 256L << 20;
        memory.lowMemory = true;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        String[] mem = game.GetMemInfo().split(" ");
        assertEquals(9, mem.length);
        assertEquals("1536 4096 256 1", String.join(" ", Arrays.copyOf(mem, 4)));
        // The fifth field is the VM's maximum heap in MiB. The other four of the nine fields are
        // not checked.
        assertEquals(Runtime.getRuntime().maxMemory() >> 20, Long.parseLong(mem[4]));
        // Total memory is returned in bytes, unlike the MiB fields in the report.
        assertEquals(4096L << 20, game.GetTotalMemorySize());

        // ShadowStatFs counts 4096-byte blocks
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 40, 30);
        // The arguments are total, free and available blocks. Each getter returns available or
        // total blocks times 4096, so the root's free space is 30 * 4096.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200, 80, 70);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300, 120, 110);
        assertEquals(Arrays.asList(30 * 4096L, 100 * 4096L, 70 * 4096L, 200 * 4096L, 110 * 4096L, 300 * 4096L),
                Arrays.asList(game.GetFreeSpace(), game.GetTotalSpace(), game.GetFreeDataSpace(),
                        game.GetTotalDataSpace(), game.GetFreeExternalSpace(), game.GetTotalExternalSpace()));

        // At xhdpi, 360x640 dp is doubled to 720x1280 px.
        assertEquals(720, game.GetDisplayWidth());
        assertEquals(1280, game.GetDisplayHeight());

        // Mounted storage gives the external files directory, and read-only storage falls back to
        // the internal one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(game.getExternalFilesDir(null).getPath(), game.GetFilePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(game.getFilesDir().getPath(), game.GetFilePath());

        File file = new File(game.GetFilePath(), "three.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals(3, game.GetFileSize(file.getPath()));
        // A file that does not exist reports -1 rather than 0.
        assertEquals(-1, game.GetFileSize(new File(game.GetFilePath(), "missing.bin").getPath()));

        assertEquals("stand-in", game.GetNGSMVersion());
        game.onWindowFocusChanged(false);
        assertFalse(game.HasFocus());
        // Volume keys are expected to control the music stream afterwards.
        game.ResetVolumeControlNormal();
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
    }

    @Test
    public void wifiConnectedOnlyOnWifi() {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network sets the flag, and a mobile network clears it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        game.WifiConnected();
        assertTrue(game.isWifiConnected);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        game.WifiConnected();
        assertFalse(game.isWifiConnected);

        // The flag is preset to true so the no-network case shows it being cleared, not just left
        // false.
        game.isWifiConnected = true;
        shadowOf(connectivity).setActiveNetworkInfo(null);
        game.WifiConnected();
        assertFalse(game.isWifiConnected);
    }

    @Test
    public void permissionsAskTheSystemAndResultsGoToTheAccountSdk() {
        launch();
        String camera = Manifest.permission.CAMERA;
        // The permission is denied until the shadow application grants it.
        assertFalse(game.PermissiongGranted(camera));
        shadowOf(game.getApplication()).grantPermissions(camera);
        assertTrue(game.PermissiongGranted(camera));

        assertFalse(game.ShouldShowRequestPermission(camera));
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertTrue(game.ShouldShowRequestPermission(camera));

        // Opens the app details settings for the given package, passed as a package: URI.
        game.ShowSettings("com.callalin.nsc.maplem");
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.callalin.nsc.maplem", settings.getDataString());

        // Permission results are forwarded to the account SDK with the request code, permission
        // and grant.
        game.onRequestPermissionsResult(7, new String[] {camera}, new int[] {0});
        assertEquals("permissions 7 " + camera + "=0", account.calls.get(account.calls.size() - 1));
    }

    private String nextLink() {
        // Each call is expected to start one VIEW activity, and this takes that activity off the
        // started queue.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void socialPagesOpenTheWebWithoutTheApps() {
        launch();
        game.ShowTwitterPage();
        assertEquals("https://twitter.com/ExampleGame_JP", nextLink());
        game.ShowFacebook("THA");
        assertEquals("http://www.facebook.com/TH.ExampleGame/", nextLink());
        game.ShowFacebook("TWN");
        assertEquals("http://www.facebook.com/TW.ExampleGame/", nextLink());
        game.ShowFacebook("KOR");
        assertEquals("http://www.facebook.com/ExampleGame/", nextLink());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    @Test
    public void socialPagesOpenTheAppsWhenInstalled() {
        launch();
        // Once the apps are installed, app-scheme links are used instead.
        install("com.twitter.android");
        install("com.facebook.katana");
        game.ShowTwitterPage();
        assertEquals("twitter://user?user_id=TWITTER_USER_ID", nextLink());
        game.ShowFacebook("TWN");
        assertEquals("fb://page/FACEBOOK_PAGE_ID_TW", nextLink());

        // the app cannot open its page link: the chosen web page opens instead
        shadowOf(game.getApplication()).checkActivities(true);
        // Only the web link gets a resolving activity, so with checked starts the app-scheme link
        // for THA has nothing to open it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/TH.ExampleGame/")), browser);
        game.ShowFacebook("THA");
        assertEquals("http://www.facebook.com/TH.ExampleGame/", nextLink());
    }
}
