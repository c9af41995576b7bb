package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXProgressDialog;

/**
 * Base of the SDK's dialogs. The theme comes from the arguments under "android:theme"; the
 * content from createView (or the subclass's own onCreateDialog); back goes to onBackPressed;
 * activityCreated runs once the host activity is there; the dismiss delegate hears every dismiss.
 */
public abstract class NPDialogBase extends DialogFragment {
    /**
     * Subclasses put their theme under this same literal key; a different string would leave them
     * on the default theme.
     */
    private static final String KEY_THEME = "android:theme";

    protected Context applicationContext;

    private NPDialogDismissDelegate dismissDelegate;
    private NXProgressDialog progressDialog;

    public interface NPDialogDismissDelegate {
        void dismiss();
    }

    /**
     * The SDK's dialog theme, full screen when the activity it opens from is.
     */
    public static int getToyDefaultTheme(Activity activity) {
        // Reads the window flags of the opening activity, so call it once that activity's window
        // exists.
        int flags = activity.getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return R.style.ToyDialogTheme_FullScreen;
        }
        return R.style.ToyDialogTheme;
    }

    /**
     * The dialog's content; null when the subclass sets it itself.
     */
    @Nullable
    public View createView() {
        // Returning null leaves the dialog empty unless the subclass sets content itself.
        return null;
    }

    /**
     * Runs once the host activity is created and the dialog is attached to it.
     */
    public void activityCreated() {
    }

    /**
     * Both hardware back, routed through onCreateDialog, and any subclass button calling this end
     * up here; override it to stay open.
     */
    public void onBackPressed() {
        dismiss();
    }

    public void showDialog(Activity activity, @Nullable String tag) {
        show(activity.getFragmentManager(), tag);
    }

    public void setDismissDelegate(@Nullable NPDialogDismissDelegate dismissDelegate) {
        this.dismissDelegate = dismissDelegate;
    }

    /**
     * Null before the dialog is created and after it is gone.
     */
    @Nullable
    public View findViewById(int id) {
        Dialog dialog = getDialog();
        return dialog == null ? null : dialog.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = getActivity().getApplicationContext();
        Bundle arguments = getArguments();
        // No arguments, or no theme in them, gives 0, and setStyle then falls back to the default
        // theme for STYLE_NORMAL.
        int theme = arguments == null ? 0 : arguments.getInt(KEY_THEME, 0);
        setStyle(STYLE_NORMAL, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog would dismiss on back by itself; this subclass sends back to the
        // fragment's onBackPressed instead.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                NPDialogBase.this.onBackPressed();
            }
        };
        // createView runs on every onCreateDialog, so after the fragment is re-created its view is
        // built again from the arguments.
        View view = createView();
        if (view != null) {
            dialog.setContentView(view);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The progress dialog is closed first so it cannot outlive the dialog that opened it; the
        // delegate runs afterwards on every dismiss, back included.
        dismissProgressDialog();
        if (dismissDelegate != null) {
            dismissDelegate.dismiss();
        }
    }

    /**
     * The progress dialog is made once and reused on later calls.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new NXProgressDialog(getActivity());
        }
        progressDialog.show();
    }

    /**
     * Does nothing when no progress dialog was made or it is already hidden.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isShowingProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }
}
