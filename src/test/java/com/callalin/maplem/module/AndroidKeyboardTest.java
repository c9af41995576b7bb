/*
 * Drives AndroidKeyboard the way the engine calls it while the game activity is running, and
 * checks the KBDialog that it shows. Dialog work only appears after the main looper runs, so the
 * tests idle the looper before looking at the dialog. Text, visibility, the done and canceled
 * flags and the keyboard height are read back through AndroidKeyboard's static getters. The
 * keyboard is closed after every test because that static state outlives each activity.
 */
package com.callalin.maplem.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The engine's keyboard calls while the game's activity is the current one. */
@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardTest {
    private ActivityController<MapleUnityActivity> game;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(MapleUnityActivity.class).setup();
    }

    @After
    public void closeKeyboard() {
        AndroidKeyboard.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the keyboard, runs the posted main-thread work and returns the newest dialog, which is
     * taken to be the keyboard's.
     */
    private KBDialog open(String text, boolean doneClose) {
        AndroidKeyboard.open(text, doneClose);
        shadowOf(Looper.getMainLooper()).idle();
        return (KBDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText field(KBDialog dialog) {
        // v is the dialog's EditText, read directly from the same package.
        return dialog.v;
    }

    @Test
    public void openTypeSetTextAndClose() {
        // -1 is the height reported while no keyboard is showing, and it goes back to -1 after
        // close.
        assertEquals(-1, AndroidKeyboard.getKeybordSizeHeight());
        KBDialog dialog = open("abc", true);
        assertTrue(AndroidKeyboard.isVisible());
        assertEquals("abc", field(dialog).getText().toString());
        // Typed text shows through getText at once, without idling the looper.
        field(dialog).append("de");
        assertEquals("abcde", AndroidKeyboard.getText());
        assertNotEquals(-1, AndroidKeyboard.getKeybordSizeHeight());

        // A second open while one is already showing reuses the same dialog instead of showing
        // another.
        AndroidKeyboard.open("other", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // setText changes getText immediately, but the field only changes after the looper runs.
        AndroidKeyboard.setText("xyz");
        assertEquals("xyz", AndroidKeyboard.getText());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("xyz", field(dialog).getText().toString());

        AndroidKeyboard.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(AndroidKeyboard.isVisible());
        assertEquals(-1, AndroidKeyboard.getKeybordSizeHeight());
    }

    @Test
    public void twoOpensFromTheEngineThreadShowOneDialog() throws Exception {
        // Two opens from a non-main thread, both made before the main looper runs, must still
        // leave exactly one shown dialog.
        Thread engine = new Thread(() -> {
            AndroidKeyboard.open("a", true);
            AndroidKeyboard.open("b", true);
        });
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pollingTheHeightAddsNoLastingListeners() throws Exception {
        open("abc", true);
        ViewTreeObserver observer = game.get().getWindow().getDecorView().getViewTreeObserver();
        // mOnGlobalLayoutListeners is a hidden ViewTreeObserver field, read by reflection to count
        // the registered layout listeners.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        // One poll and one layout pass come first, so anything the first poll registers for good
        // is part of the baseline.
        AndroidKeyboard.getKeybordSizeHeight();
        observer.dispatchOnGlobalLayout();
        Object listeners = field.get(observer);
        // size is looked up reflectively on whatever class the field holds, because its type is
        // not public API.
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        Object before = size.invoke(listeners);
        // Three more polls, each followed by a layout pass, must leave the listener count
        // unchanged.
        for (int i = 0; i < 3; i++) {
            AndroidKeyboard.getKeybordSizeHeight();
            observer.dispatchOnGlobalLayout();
        }
        assertEquals(before, size.invoke(listeners));
    }

    @Test
    public void doneEndsInputAndClosesOnlyWithDoneClose() {
        KBDialog dialog = open("abc", false);
        // With doneClose false, the done action marks input as done but leaves the dialog showing.
        field(dialog).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AndroidKeyboard.isDone());
        assertFalse(AndroidKeyboard.isCanceled());
        assertTrue(dialog.isShowing());
        AndroidKeyboard.close();
        shadowOf(Looper.getMainLooper()).idle();

        dialog = open("abc", true);
        // Opening again clears the done flag left from the previous input.
        assertFalse(AndroidKeyboard.isDone());
        field(dialog).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AndroidKeyboard.isDone());
        assertFalse(AndroidKeyboard.isCanceled());
        assertFalse(dialog.isShowing());
        // Closing on done keeps the typed text readable afterwards.
        assertEquals("abc", AndroidKeyboard.getText());
    }

    @Test
    public void backAndOutsideTouchCancel() {
        KBDialog dialog = open("abc", false);
        // Back is dispatched before the IME sees it. It closes the dialog and sets both canceled
        // and done.
        dialog.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(AndroidKeyboard.isCanceled());
        assertTrue(AndroidKeyboard.isDone());

        dialog = open("abc", true);
        assertFalse(AndroidKeyboard.isCanceled());
        // An outside touch also closes the dialog and cancels, but unlike back it leaves done
        // false.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(dialog.isShowing());
        assertTrue(AndroidKeyboard.isCanceled());
        assertFalse(AndroidKeyboard.isDone());
    }

    @Test
    public void pausingTheGameClosesTheKeyboard() {
        KBDialog dialog = open("abc", true);
        // Pausing the activity is expected to close the keyboard once the posted work runs.
        game.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(AndroidKeyboard.isVisible());
    }
}
