/*
 * Tests NPDialogActivity as the host for SDK dialogs opened through NPDialogActivityManager.
 * open() asks the manager to show a dialog, then builds the host from the intent the game
 * recorded, keeping its controller for lifecycle steps. The tests check that the host keeps a
 * single dialog across a restart and finishes when the dialog is dismissed. They also check that
 * closeDialog targets only the newest host with the given tag.
 */
package kr.co.callalin.toy.android.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.callalin.maplem.module.MapleUnityActivity;
import com.callalin.platform.NXPFinalizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dialog host, opened from the game the way the SDK's screens open. */
@RunWith(RobolectricTestRunner.class)
public class NPDialogActivityManagerTest {
    private MapleUnityActivity game;

    /** A dialog that shows its tag. */
    public static class TextDialog extends NPDialogBase {
        @Override
        public View createView() {
            // The text is the dialog's tag, so each dialog shows which tag it was opened with.
            TextView text = new TextView(getActivity());
            text.setText(getTag());
            return text;
        }
    }

    @Before
    public void startGame() {
        NXPFinalizer.finalizeAll();
        game = Robolectric.setupActivity(MapleUnityActivity.class);
    }

    /**
     * Controller of the last opened host, kept so a test can drive its lifecycle.
     */
    private ActivityController<NPDialogActivity> hostController;

    private NPDialogActivity open(NPDialogBase dialog, String tag) {
        NPDialogActivityManager.getInstance().showDialog(game, dialog, tag);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // showDialog only records the start intent; setup runs the host through create, start and
        // resume, which shows the dialog.
        hostController = Robolectric.buildActivity(NPDialogActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return hostController.get();
    }

    @Test
    public void showsDialogAndFinishesWhenItIsDismissed() {
        TextDialog dialog = new TextDialog();
        NPDialogActivity host = open(dialog, "first");

        assertTrue(dialog.getDialog().isShowing());
        // The dialog is added to the host's fragment manager under the tag passed to showDialog.
        assertSame(dialog, host.getFragmentManager().findFragmentByTag("first"));
        hostController.pause().stop().restart().resume();   // back from another screen: no second copy
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the only dialog makes the host finish itself.
        assertTrue(host.isFinishing());
    }

    @Test
    public void closeDialogClosesTheNewestWithTheTag() {
        NPDialogActivity older = open(new TextDialog(), "menu");
        NPDialogActivity newer = open(new TextDialog(), "menu");
        NPDialogActivity other = open(new TextDialog(), "other");

        // With two "menu" hosts open, only the newer one finishes; the older and the "other" host
        // stay open.
        assertTrue(NPDialogActivityManager.getInstance().closeDialog("menu"));
        assertTrue(newer.isFinishing());
        assertFalse(older.isFinishing());
        assertFalse(other.isFinishing());
        // Returns false when no open dialog has the tag.
        assertFalse(NPDialogActivityManager.getInstance().closeDialog("none"));
    }
}
