/*
 * Binds the sign-up layout's children once inflation finishes. It lets the hosting screen wire the
 * clicks, read the id and password and show server errors under each field. A watcher on each
 * field hides that field's error line after every edit and recomputes the create button's state
 * from both fields. An error shown through the setters therefore stays until that field next
 * changes. Every view field is null until onFinishInflate runs, so the setters and getters may
 * only be used after inflation.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The Arena sign-up screen: the id (e-mail) and password fields with an error line under each,
 * the agreement text with its links, back, close and the create button, which is enabled only
 * while both fields hold text. Editing a field hides its error line.
 */
public class NXPArenaCreateAccountView extends LinearLayout {
    private View backButton;
    private View closeButton;
    private View createButton;
    private EditText idInput;
    private EditText passwordInput;
    private TextView idError;
    private TextView passwordError;
    private TextView agreementMessage;

    public NXPArenaCreateAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The children are looked up here rather than in the constructor because they exist only
        // once the layout's XML has been inflated into this view.
        super.onFinishInflate();
        backButton = findViewById(R.id.backBtn);
        closeButton = findViewById(R.id.closeBtn);
        createButton = findViewById(R.id.arena_create_account_btn);
        idInput = (EditText) findViewById(R.id.arena_id_input);
        passwordInput = (EditText) findViewById(R.id.arena_pw_input);
        idError = (TextView) findViewById(R.id.arena_id_error_desc);
        passwordError = (TextView) findViewById(R.id.arena_pw_error_desc);
        agreementMessage = (TextView) findViewById(R.id.arena_agreement_desc);
        // Each watcher is given only its own error line, but both watchers read both fields to
        // decide the create button's state.
        idInput.addTextChangedListener(new InputWatcher(idError));
        passwordInput.addTextChangedListener(new InputWatcher(passwordError));
    }

    private class InputWatcher implements TextWatcher {
        private final TextView errorLine;

        InputWatcher(TextView errorLine) {
            this.errorLine = errorLine;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            errorLine.setVisibility(GONE);
            // Both fields are read rather than s, so an edit in either field re-evaluates the
            // pair; for example, id "a" with an empty password disables the button.
            setCreateAccountButtonEnabled(idInput.length() > 0 && passwordInput.length() > 0);
        }
    }

    public void setBackButtonListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setCloseButtonListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setCreateButtonListener(OnClickListener listener) {
        createButton.setOnClickListener(listener);
    }

    public void setCreateAccountButtonEnabled(boolean enabled) {
        createButton.setEnabled(enabled);
    }

    public void setAgreementMessageSpannable(Spannable message) {
        agreementMessage.setText(message);
        // LinkMovementMethod is what makes the ClickableSpans in the message respond to taps;
        // setText alone only draws them.
        agreementMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public String getIdText() {
        return idInput.getText().toString();
    }

    public void setIdText(String text) {
        idInput.setText(text);
    }

    public void setIdErrorMessage(String message) {
        idError.setText(message);
        // The line shows until the next edit of the id field, when its watcher sets it back to
        // GONE.
        idError.setVisibility(VISIBLE);
    }

    public int getPasswordLength() {
        // This is the length in chars of the field's content, read without turning the password
        // into a String.
        return passwordInput.length();
    }

    /** The password as UTF-8 bytes, read from the field without making a String of it. */
    public byte[] getPasswordTextToBytes() {
        // CharBuffer.wrap reads the Editable in place. The encoder's backing array can be longer
        // than the encoded bytes, so only position to limit is copied out.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(passwordInput.getText()));
        byte[] bytes = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
        // The encoder's array is zeroed after the copy, so the returned array is the only one left
        // holding the password bytes.
        Arrays.fill(encoded.array(), (byte) 0);
        return bytes;
    }

    public void clearPasswordText() {
        // This clears the Editable in place; when the field held text, the watcher fires, hides
        // the password error line and disables the create button.
        passwordInput.getText().clear();
    }

    public void setPasswordInputErrorMessage(String message) {
        passwordError.setText(message);
        passwordError.setVisibility(VISIBLE);
    }
}
