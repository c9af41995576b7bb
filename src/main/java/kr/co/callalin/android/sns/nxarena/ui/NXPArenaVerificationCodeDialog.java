/*
 * One dialog step of Arena sign-up, between signing up and using the new account. newInstance puts
 * the e-mail id into the arguments and keeps the password bytes on the instance. The verify button
 * trims the typed code and sends it with the id and password. A failed reply clears the input and
 * leaves the dialog open for another try, while success packs the account into a bundle. finish is
 * the only way the dialog reports a result: it zeroes the password array, dismisses the dialog and
 * then calls the listener.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import java.util.Arrays;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.nxarena.api.request.NXPVerifyArenaAccountRequest;
import kr.co.callalin.android.sns.nxarena.api.result.NXPVerifyArenaAccountResult;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * Asks for the code the server mailed to the new Arena account's e-mail and verifies it. A code
 * the server refuses shows its error under the field; success reports SUCCESS with the account
 * (NPAuthPlugin KEY_ID, KEY_EMAIL, KEY_ACCESSTOKEN), back 90204 and close 90203, each once.
 */
public class NXPArenaVerificationCodeDialog extends NPDialogBase {

	private static final String KEY_EMAIL_ID = "emailId";

	private byte[] password;
	private NPAuthListener resultListener;
	private EditText codeInput;
	private TextView errorDescription;

	public static NXPArenaVerificationCodeDialog newInstance(Activity activity, String emailId, byte[] password) {
		NXPArenaVerificationCodeDialog dialog = new NXPArenaVerificationCodeDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_EMAIL_ID, emailId);
		dialog.setArguments(args);
		// Stores a reference to the caller's array, not a copy, so the zeroing in finish also
		// wipes the caller's bytes.
		dialog.password = password;
		return dialog;
	}

	public void setResultListener(NPAuthListener listener) {
		resultListener = listener;
	}

	@Override
	public View createView() {
		View view = View.inflate(getActivity(), R.layout.nxp_arena_verification_code_view, null);
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();

		((TextView) view.findViewById(R.id.arena_verification_desc)).setText(String.format(
				NXLocalizedString.getText(getActivity(), locale, R.string.npres_auth_arena_verification_desc),
				getArguments().getString(KEY_EMAIL_ID)));
		codeInput = (EditText) view.findViewById(R.id.arena_verification_code_input);
		errorDescription = (TextView) view.findViewById(R.id.arena_verification_error_desc);

		view.findViewById(R.id.backBtn).setOnClickListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				onBackPressed();
			}
		});
		view.findViewById(R.id.closeBtn).setOnClickListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				// Close does nothing while a request is in flight, so no result can be reported
				// before the reply comes back.
				if (isShowingProgressDialog()) {
					return;
				}
				finish(90203, "user close", new Bundle());
			}
		});
		view.findViewById(R.id.arena_verification_btn).setOnClickListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				// Only leading and trailing spaces are removed, and an empty code is still sent to
				// the server.
				verify(codeInput.getText().toString().trim());
			}
		});
		return view;
	}

	@Override
	public void onBackPressed() {
		if (isShowingProgressDialog()) {
			return;
		}
		finish(90204, "user cancel", new Bundle());
	}

	private void verify(String code) {
		showProgressDialog();
		// Hides the previous attempt's error before sending the new one.
		errorDescription.setVisibility(View.GONE);

		NXPVerifyArenaAccountRequest request = new NXPVerifyArenaAccountRequest(
				getArguments().getString(KEY_EMAIL_ID), password, code);
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				dismissProgressDialog();
				// On failure the password is left intact, so the same dialog can send another
				// code.
				if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
					codeInput.getText().clear();
					errorDescription.setText(result.errorText);
					errorDescription.setVisibility(View.VISIBLE);
					return;
				}
				// The request declared NXPVerifyArenaAccountResult as its result class, and this
				// cast relies on that.
				NXPVerifyArenaAccountResult.ResultSet account = ((NXPVerifyArenaAccountResult) result).result;
				Bundle bundle = new Bundle();
				bundle.putString(NPAuthPlugin.KEY_ID, account.memberId);
				bundle.putString(NPAuthPlugin.KEY_EMAIL, account.email);
				bundle.putString(NPAuthPlugin.KEY_ACCESSTOKEN, account.accessToken);
				// Passes on the server's own code and text, not a fixed value.
				finish(result.errorCode, result.errorText, bundle);
			}
		});
	}

	/** Closes this screen first, then reports, so the caller may close its own right away. */
	private void finish(int code, String message, Bundle bundle) {
		// The password is zeroed before dismissing, and a null password is allowed and skipped.
		if (password != null) {
			Arrays.fill(password, (byte) 0);
		}
		dismiss();
		if (resultListener != null) {
			// Clearing the field before the call means that if the callback leads to another
			// finish, it gets no second report.
			NPAuthListener listener = resultListener;
			resultListener = null;
			listener.onResult(code, message, bundle);
		}
	}
}
