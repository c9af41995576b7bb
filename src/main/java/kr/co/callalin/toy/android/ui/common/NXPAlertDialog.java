/*
 * Builds a simple alert through its Builder. create inflates the alert layout, sets the message,
 * shows each button that was given text, and attaches the cancel listener. A button click runs the
 * caller's listener first and then dismisses the dialog, so listeners need not close it
 * themselves.
 */
package kr.co.callalin.toy.android.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

/**
 * The SDK's alert: a message and up to two buttons; a button runs its listener and closes the
 * alert; back cancels it.
 */
public class NXPAlertDialog extends Dialog {

    private NXPAlertDialog(Activity activity) {
        super(activity);
        // The title feature must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nxp_alert_dialog);
    }

    private void setButton(int id, String text, final View.OnClickListener listener) {
        // A null text skips the button entirely: no text, visibility or listener is set on it.
        if (text == null) {
            return;
        }
        Button button = (Button) findViewById(id);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the click then only closes the alert.
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private String positiveText;
        private View.OnClickListener positiveListener;
        private String negativeText;
        private View.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * The builder holds no dialog, so each create call makes a new, independent alert. Fields
         * never set stay null; a null message, for example, leaves the message view empty.
         */
        public NXPAlertDialog create() {
            NXPAlertDialog dialog = new NXPAlertDialog(activity);
            ((TextView) dialog.findViewById(R.id.nxp_alert_message)).setText(message);
            dialog.setButton(R.id.nxp_alert_positive_btn, positiveText, positiveListener);
            dialog.setButton(R.id.nxp_alert_negative_btn, negativeText, negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
