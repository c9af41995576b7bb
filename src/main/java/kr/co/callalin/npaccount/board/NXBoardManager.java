/*
 * Opens web pages through one shared manager. showWeb builds an NPWebDialogTitleBar with an empty
 * title and the page's URL, switches it to the full-screen theme when webInfo asks for it, and
 * hands it to NPDialogActivityManager under the "NPWebDialogTitleBar" tag.
 */
package kr.co.callalin.npaccount.board;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.toy.android.ui.NPDialogActivityManager;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Shows the SDK's web pages (boards, terms) in their own dialog host.
 */
public class NXBoardManager {
    private static NXBoardManager instance;

    /**
     * The first call creates the instance and later calls return it. Being synchronized,
     * concurrent first calls still create only one.
     */
    public static synchronized NXBoardManager getInstance(Context context) {
        if (instance == null) {
            instance = new NXBoardManager();
        }
        return instance;
    }

    /**
     * Opens the page of webInfo.
     */
    public void showWeb(Activity activity, NXPWebInfo webInfo, @Nullable NPListener listener) {
        NPWebDialogTitleBar dialog = NPWebDialogTitleBar.newInstance("", webInfo.getUrl());
        if (webInfo.isFullScreen()) {
            // Overwrites the default theme that newInstance put in the arguments.
            // NPDialogBase.onCreate reads this key, so it has to be set before the dialog is
            // shown.
            dialog.getArguments().putInt("android:theme", R.style.ToyDialogTheme_FullScreen);
        }
        NPDialogActivityManager.getInstance().showDialog(activity, dialog, "NPWebDialogTitleBar");
    }
}
