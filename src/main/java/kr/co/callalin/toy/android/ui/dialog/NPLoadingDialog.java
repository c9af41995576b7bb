package kr.co.callalin.toy.android.ui.dialog;

import android.content.Context;

import kr.co.callalin.mdev.android.view.NXProgressDialog;

/**
 * The loading spinner the SDK's screens show while a request runs.
 */
public class NPLoadingDialog extends NXProgressDialog {

    /**
     * Adds no behaviour of its own; the context goes straight to NXProgressDialog.
     */
    public NPLoadingDialog(Context context) {
        super(context);
    }
}
