package kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces;

import android.view.View;

import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;

/**
 * One screen of the account menu: builds its view, wires the close button, handles back.
 */
public interface NXPAccountMenuState {
    /**
     * Called before setCloseButtonClickListener; the states shown keep the built view and wire
     * close on it.
     */
    View createView(NXPAccountMenuDialog dialog);

    /**
     * The listener is set by the dialog, so every screen closes the same way.
     */
    void setCloseButtonClickListener(View.OnClickListener closeButtonClickListener);

    void onBackPressed(NXPAccountMenuDialog dialog);
}
