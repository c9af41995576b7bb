package examples;

import com.callalin.maplem.module.MapleUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game module's start: does the engine's part and no more. The Unity stand-in launches
 * MapleUnityActivity, the engine's scripts call a few of its public methods, and what came
 * back and what the game sent to Unity is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() {
        // setupActivity drives the game activity through create, start and resume before any
        // engine call is made.
        MapleUnityActivity game = Robolectric.setupActivity(MapleUnityActivity.class);
        System.out.println("GetPath: " + game.GetPath());
        System.out.println("GetFilePath: " + game.GetFilePath());
        System.out.println("GetMemInfo: " + game.GetMemInfo());
        System.out.println("GetTotalMemorySize: " + game.GetTotalMemorySize());
        System.out.println("GetFreeSpace/GetTotalSpace: " + game.GetFreeSpace() + "/" + game.GetTotalSpace());
        System.out.println("GetDisplayWidth x Height: " + game.GetDisplayWidth() + "x" + game.GetDisplayHeight());
        System.out.println("GetNGSMVersion: " + game.GetNGSMVersion());
        // A path that does not exist shows what GetFileSize returns for a missing file.
        System.out.println("GetFileSize(missing): " + game.GetFileSize("/no/such/file"));
        // WifiConnected updates the isWifiConnected field that the next line prints.
        game.WifiConnected();
        System.out.println("isWifiConnected: " + game.isWifiConnected);
        System.out.println("Sent to Unity:");
        // The loop holds the list's lock throughout, so messages appended by other threads cannot
        // change the list mid-iteration.
        synchronized (UnityPlayer.sent) {
            for (String message : UnityPlayer.sent) {
                System.out.println("  " + message);
            }
        }
    }
}
