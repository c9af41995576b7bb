/*
 * Shows a sign-up form for an email ID and password, checks both locally, posts a sign-up request,
 * and on success opens a verification-code dialog whose outcome it passes to the registered
 * NPAuthListener. createView builds the form and wires its buttons and an agreement text with two
 * tappable links; the create button runs the local checks and then onSignUp. Back, close and the
 * verification outcome all go through invokeResult, which reports to the listener at most once.
 * While a progress dialog is showing, back and close are ignored, and dismiss wipes the entered ID
 * and password before dropping the view.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.nxarena.api.request.NXPSignUpArenaAccountRequest;
import kr.co.callalin.android.sns.nxarena.ui.view.NXPArenaCreateAccountView;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NXPArenaCreateAccountDialog extends NPDialogBase {

	public static final String TAG = "NXPArenaCreateAccountDialog";
	
	/**
	 * Set by createView and set to null by dismiss after its fields are wiped.
	 */
	private NXPArenaCreateAccountView createAccountView;
	/**
	 * One-shot: invokeResult clears it after the first report.
	 */
	private NPAuthListener resultListener;

	public static NXPArenaCreateAccountDialog newInstance(Activity activity) {
		NXPArenaCreateAccountDialog dialog = new NXPArenaCreateAccountDialog();
		Bundle args = new Bundle();
		// The theme is handed to the dialog through its arguments under the "android:theme" key.
		args.putInt("android:theme", getToyDefaultTheme(activity));
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View createView() {

		createAccountView = (NXPArenaCreateAccountView) View.inflate(applicationContext,
				R.layout.nxp_nexon_arena_create_account_view, null);

		createAccountView.setBackButtonListener(new NXClickListener() {
			@Override
			public void onSwallowClick(View v) {
				onBackPressed();
			}
		});

		createAccountView.setCloseButtonListener(new NXClickListener() {
			@Override
			public void onSwallowClick(View v) {
				onPressCloseButton();
			}
		});

		String locale = NXToyCommonPreferenceController.getInstance().getLocale();

		// The terms and privacy links are built in this order and passed with the localized
		// description to makeSpannable, which turns them into tappable text opening the matching
		// web page.
		ArrayList<NXPArenaUtil.NXClickableSpan> clickableSpanList = new ArrayList<>();

		NXPArenaUtil.NXClickableSpan termSpan = new NXPArenaUtil.NXClickableSpan(
				NXLocalizedString.getText(getActivity(), locale, R.string.npres_auth_arena_terms_of_use_link), new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				NXPArenaUtil.showWeb(getActivity(), NXPArenaUtil.getTermURL());
			}
		});

		clickableSpanList.add(termSpan);

		NXPArenaUtil.NXClickableSpan policySpan = new NXPArenaUtil.NXClickableSpan(
				NXLocalizedString.getText(getActivity(), locale, R.string.npres_auth_arena_privacy_policy_link), new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				NXPArenaUtil.showWeb(getActivity(), NXPArenaUtil.getPolicyURL());
			}
		});

		clickableSpanList.add(policySpan);

		Spannable messageSpannable = NXPArenaUtil
				.makeSpannable(
						NXLocalizedString.getText(getActivity(), locale, R.string.npres_auth_arena_login_description),
						clickableSpanList);

		createAccountView.setAgreementMessageSpannable(messageSpannable);

		createAccountView.setCreateButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {

				// Checks run in order and the first failure shows its message and stops, so only
				// one error appears at a time; for example "abc" with a 12-character password
				// shows only the ID error.
				if (!NXStringUtil.isValidEmail(createAccountView.getIdText())) {
					// 이메일 주소 형식으로 입력하세요.
					createAccountView.setIdErrorMessage(NXLocalizedString.getText(getActivity(),
							NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_need_id));
					return;
				}

				if (createAccountView.getPasswordLength() < 8) {
					// 비밀번호는 8자 이상 입력해 주세요.
					createAccountView.setPasswordInputErrorMessage(NXLocalizedString.getText(getActivity(),
							NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_need_pw));
					return;
				}

				// Validation uses the raw ID text, but the request gets the trimmed text; the
				// password is handed over as bytes.
				onSignUp(createAccountView.getIdText().trim(), createAccountView.getPasswordTextToBytes());

			}
		});

		// The create button starts disabled.
		createAccountView.setCreateAccountButtonEnabled(false);

		return createAccountView;
	}

	@Override
	public void onBackPressed() {
		// Ignoring back while a request is in flight keeps the user from cancelling mid-request;
		// the listener then hears 90204 with "user cancel" before the base class handles back.
		if (isShowingProgressDialog()) {
			return;
		}

		invokeResult(90204, "user cancel", new Bundle());
		super.onBackPressed();

	}

	@Override
	public void dismiss() {

		// Clears the typed ID and password from the view so they do not outlive the dialog, then
		// drops the reference.
		if (createAccountView != null) {
			createAccountView.setIdText("");
			createAccountView.clearPasswordText();
			createAccountView = null;
		}

		super.dismiss();
	}

	public void setResultListener(NPAuthListener listener) {
		resultListener = listener;
	}

	private void onPressCloseButton() {
		if (isShowingProgressDialog()) {
			return;
		}

		// Reports 90203 with "user close" before dismissing; like back, it does nothing while
		// progress is shown.
		invokeResult(90203, "user close", new Bundle());
		dismiss();
	}

	private void onSignUp(String id, byte[] pw) {
		showProgressDialog();

		NXPSignUpArenaAccountRequest request = new NXPSignUpArenaAccountRequest(id, pw, NXToyCommonPreferenceController
				.getInstance().getLocale());

		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				dismissProgressDialog();
				// The password field is cleared on every outcome, but the bytes in pw are still
				// passed on to the verification dialog on success.
				createAccountView.clearPasswordText();

				int resultCode = result.errorCode;
				// ID-related server errors go under the ID field and a wrong password under the
				// password field; any other non-success code shows an alert, and only success
				// moves on to verification.
				if (resultCode == NXToyErrorCode.ARENA_AUTH_INVALID_ID_FORMAT.getCode()
					|| resultCode == NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID.getCode()
					|| resultCode == NXToyErrorCode.ARENA_AUTH_ALREADY_EXIST_ID.getCode()
					|| resultCode == NXToyErrorCode.ARENA_AUTH_ALREADY_EXIST_ID_IN_OTHER_MEMBERSHIP.getCode()) {
					createAccountView.setIdErrorMessage(result.errorText);
				} else if (resultCode == NXToyErrorCode.ARENA_AUTH_WRONG_PASSWORD.getCode()) {
					createAccountView.setPasswordInputErrorMessage(result.errorText);
				} else if (resultCode != NXToyErrorCode.SUCCESS.getCode()) {
					NXPArenaUtil.showErrorAlert(getActivity(), result.errorText);
				} else {
					showVerificationCodeView(id, pw);
				}
			}
		});

	}

	private void showVerificationCodeView(String emailId, byte[] password) {
		// The progress dialog stays up until the verification dialog reports back, so back and
		// close on this dialog are ignored in the meantime.
		showProgressDialog();
		NXPArenaVerificationCodeDialog dialog = NXPArenaVerificationCodeDialog.newInstance(getActivity(), emailId, password);
		dialog.setResultListener(new NPAuthListener() {
			@Override
			public void onResult(int code, String msg, Bundle bundle) {
				dismissProgressDialog();

				// 인증 화면에서 뒤로 가기 시 현재 화면 유지
				if(code == 90204) return;

				// Closing the verification dialog also closes this one and reports 90203; any
				// other failure keeps this dialog open and shows an alert.
				if(code == 90203) {
					onPressCloseButton();
				}
				else if(code != NXToyErrorCode.SUCCESS.getCode()) {
					NXPArenaUtil.showErrorAlert(getActivity(), msg);
				} else {
					// On success the verification result, with its bundle, is forwarded to this
					// dialog's listener unchanged.
					invokeResult(code, msg, bundle);
					onBackPressed();
				}
			}
		});

		dialog.showDialog(getActivity(), "NXPArenaVerificationCodeDialog");
	}

	/**
	 * Delivers at most one result per listener, because the listener is cleared after the first
	 * call. On success, the verification dialog's listener reports the result and then
	 * onBackPressed() tries to report 90204, which does nothing since the listener is already null.
	 */
	private void invokeResult(int resultCode, String resultMessage, Bundle bundle) {
		if (resultListener != null) {
			resultListener.onResult(resultCode, resultMessage, bundle);
			resultListener = null;
		}
	}

}
