/*
 * Keeps one shared text-input state for a KBDialog shown on the current Unity activity, and
 * exposes it through static synchronized methods that delegate to a single instance. Open resets
 * the done, canceled and text state, then posts creation of the dialog to the UI thread. The
 * dialog reports back through the KBInputListener callbacks, which record the latest text and the
 * done and cancel flags that callers read by polling. The static methods lock the class object,
 * but the UI-thread runnables and listener callbacks write the same fields without that lock.
 */
package com.callalin.maplem.module;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class AndroidKeyboard implements KBInputListener {
    static final String logTag = "AndroidKeyboard";

    /**
     * Created eagerly; every static entry point goes through this single object, so there is at
     * most one input state per process.
     */
    private static final AndroidKeyboard instance = new AndroidKeyboard();

    /**
     * If a dialog is already showing, nothing changes, including the flags and prevText; doneClose
     * is handed unchanged to KBDialog.
     */
    public static synchronized void open(String prevText, boolean doneClose) {
        instance.doOpen(prevText, doneClose);
    }
    public static synchronized void close() {
        instance.doClose();
    }
    public static synchronized boolean isDone() {
        return instance.doIsDone();
    }
    public static synchronized boolean isCanceled() {
        return instance.doIsCanceled();
    }
    public static synchronized boolean isVisible() {
        return instance.doIsVisible();
    }
    public static synchronized String getText() {
        return instance.doGetText();
    }
    public static synchronized void setText(final String text) { instance.doSetText(text); }
    public static synchronized int getKeybordSizeHeight() {return instance.doGetKeybordSizeHeight(); }

    /**
     * Assigned and cleared only inside UI-thread runnables, but read by doIsVisible on whatever
     * thread calls the static methods.
     */
    private KBDialog inputDialog;

    /**
     * Reset to "" by each open, so getText returns "" until the first text change or setText.
     */
    private String lastKnownInputText;
    /**
     * Cleared by every text change, so typing after Done makes isDone false again.
     */
    private boolean wasActionButtonPressed;
    private boolean wasCanceled;
    private String prevText;
    /**
     * Starts at 0 and is written later by a layout listener, not by the call that asks for it.
     */
    private int keyPadHeight;


    private AndroidKeyboard() {
        inputDialog = null;
        lastKnownInputText = "";
        wasActionButtonPressed = false;
        prevText = "";
        keyPadHeight = 0;
    }

    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    private void doOpen(String prevText, boolean doneClose) {
        // The dialog is assigned on the UI thread after this returns, so a second open issued
        // before that runnable runs still posts one; the runnable shows no second dialog.
        if(doIsVisible()) {
            return;
        }

        // These are reset before the runnable is posted, so polling right after open already sees
        // not done, not canceled and empty text.
        wasActionButtonPressed = false;
        wasCanceled = false;
        lastKnownInputText = "";
        this.prevText = prevText;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(doIsVisible()) {
                    return;
                }
                WindowManager windowManager = getActivity().getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                // The screen size is handed to KBDialog; the window below is then set to full
                // width with content height.
                display.getSize(size);

                inputDialog = new KBDialog(getActivity(), AndroidKeyboard.this, size, AndroidKeyboard.this.prevText, doneClose);
                inputDialog.getWindow()
                    .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                inputDialog.show();
            }
        });
    }

    /**
     * Only dismisses and forgets the dialog; it sets no done or cancel flag itself.
     */
    private void doClose() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(inputDialog == null) {
                    return;
                }

                inputDialog.dismiss();
                inputDialog = null;
            }
        });
    }

    /**
     * False both when no dialog exists and when one exists but is no longer showing.
     */
    private boolean doIsVisible() {
        if(inputDialog == null) {
            return false;
        }

        return inputDialog.isShowing();
    }

    public boolean doIsDone() {
        return wasActionButtonPressed;
    }

    /**
     * True once input ended without Done: Back, an outside touch or a close.
     */
    public boolean doIsCanceled() {
        return wasCanceled;
    }

    public String doGetText() {
        return lastKnownInputText;
    }

    /**
     * Updates the reported text at once; the dialog, if any, shows it later on the UI thread, and
     * without a dialog the next open replaces prevText.
     */
    private void doSetText(String text) {
        lastKnownInputText = text;
        prevText = text;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(inputDialog == null) {
                    return;
                }

                inputDialog.setText(prevText);
            }
        });
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        lastKnownInputText = s.toString();
        wasActionButtonPressed = false;
    }

    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextCompleted(boolean done, boolean force) {
        wasActionButtonPressed = done;
        // Back (true, true) and a dismiss without completion (false, true) are forced ends, which
        // cancel; Done reports (true, false).
        wasCanceled = force;
    }

    /**
     * Returns -1 when no dialog is showing; otherwise it returns the height stored by an earlier
     * measurement, so the first call after open returns 0 or an older value.
     */
    public int doGetKeybordSizeHeight() {
        if(true == doIsVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    View rootview = getActivity().getWindow().getDecorView();
                    Rect r = new Rect();
                    rootview.getWindowVisibleDisplayFrame(r);
                    // A listener is added on every call and removes itself after the next layout
                    // pass, so repeated polling does not accumulate listeners.
                    rootview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            rootview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Rect r = new Rect();
                            rootview.getWindowVisibleDisplayFrame(r);

                            // Height hidden below the visible frame, e.g. a root view 2400 high
                            // with a visible bottom at 1500 gives 900.
                            int heightDiff = rootview.getRootView().getHeight() - r.bottom;
                            keyPadHeight = heightDiff;
                        }
                    });
                }
            });
            return keyPadHeight;
        }

        return -1;
    }
}
