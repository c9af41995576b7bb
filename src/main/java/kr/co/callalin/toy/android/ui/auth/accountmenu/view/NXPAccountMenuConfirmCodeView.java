/*
 * Wraps the code-entry layout. onFinishInflate caches the back, close and confirm buttons, the
 * code field and the error line, and the setters act on these fields. One listener handles both
 * back and confirm, so a caller tells them apart by view; close has its own listener.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

/**
 * The enter-code screen: the code field, the confirm button, the error line, back and close.
 */
public class NXPAccountMenuConfirmCodeView extends LinearLayout {
    private View backButton;
    private View closeButton;
    private View confirmButton;
    private EditText codeInput;
    private TextView errorDescription;

    public NXPAccountMenuConfirmCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backButton = findViewById(R.id.backBtn);
        closeButton = findViewById(R.id.closeBtn);
        confirmButton = findViewById(R.id.account_menu_link_other_device_code_btn);
        codeInput = (EditText) findViewById(R.id.account_menu_link_other_device_code_input);
        errorDescription = (TextView) findViewById(R.id.account_menu_link_other_device_error_desc);
    }

    /**
     * The listener hears back and the confirm button.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);
    }

    public void setCloseButtonClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public String getLinkCode() {
        // Trims surrounding whitespace, so a code pasted with spaces or a newline reads the same
        // as one typed. An empty field gives an empty string.
        return codeInput.getText().toString().trim();
    }

    public void setErrorDescriptionVisibility(int visibility) {
        errorDescription.setVisibility(visibility);
    }

    public void setErrorText(String text) {
        errorDescription.setText(text);
        // Setting text also shows the line, so callers need no separate visibility call;
        // setErrorDescriptionVisibility hides it again.
        errorDescription.setVisibility(VISIBLE);
    }
}
