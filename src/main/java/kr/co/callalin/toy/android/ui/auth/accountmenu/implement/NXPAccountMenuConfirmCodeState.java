/*
 * Runs the screen where a link code is entered to move an account over. The code is first
 * validated with NXToyValidateMGTokenRequest; on success the user confirms in an alert.
 * NXToyMigrationForGcidRequest then sends the same code with the session's gcId. A successful
 * migration updates the session with the returned npsn and npToken, and whatever the outcome the
 * caller's listener gets the result and the menu closes. Validation failures stay on this screen
 * with the server's error text, and back returns to NXPAccountMenuLinkState.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.implement;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.NXPUpdatedUser;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.request.NXToyMigrationForGcidRequest;
import kr.co.callalin.npaccount.auth.request.NXToyValidateMGTokenRequest;
import kr.co.callalin.npaccount.auth.result.NXToyMigrationForGcidResult;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.view.NXPAccountMenuConfirmCodeView;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPAccountMenuConfirmCodeState implements NXPAccountMenuState {
    private NXPAccountMenuDialog dialog;
    private NXPAccountMenuConfirmCodeView confirmCodeView;

    @Override
    public View createView(final NXPAccountMenuDialog dialog) {
        // The dialog is kept for migrationForGcid, which reports through the dialog's listener and
        // then dismisses it.
        this.dialog = dialog;
        final Activity activity = dialog.getActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        confirmCodeView = (NXPAccountMenuConfirmCodeView) inflater.inflate(R.layout.nxp_account_menu_confirm_code, null);

        confirmCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();

                if (id == R.id.backBtn) {
                    onBackButtonPressed(dialog);
                } else if (id == R.id.account_menu_link_other_device_code_btn) {
                    // Any error from a previous attempt is hidden before the new code is sent.
                    confirmCodeView.setErrorDescriptionVisibility(View.GONE);

                    // The code is sent as entered; no local check for empty input is made here.
                    String linkCode = confirmCodeView.getLinkCode();
                    validateMGTokenForGcid(activity, linkCode);
                }
            }
        });

        return confirmCodeView;
    }

    @Override
    public void setCloseButtonClickListener(View.OnClickListener closeButtonClickListener) {
        confirmCodeView.setCloseButtonClickListener(closeButtonClickListener);
    }

    @Override
    public void onBackPressed(NXPAccountMenuDialog dialog) {
        onBackButtonPressed(dialog);
    }

    private void onBackButtonPressed(NXPAccountMenuDialog dialog) {
        // Back leads to a new NXPAccountMenuLinkState rather than to the initial menu.
        dialog.changeState(new NXPAccountMenuLinkState());
    }

    private void validateMGTokenForGcid(final Activity activity, final String mgToken) {
        NXToyRequestListener listener = new NXToyRequestListener() {
            @Override
            public void onComplete(final NXToyResult result) {
                // On failure the server's errorText is written to the view on the UI thread, since
                // the request callback is not guaranteed to run there.
                if (result.errorCode == 0) {
                    // showConfirmDialog switches to the UI thread itself, so it is called straight
                    // from the request callback.
                    showConfirmDialog(activity, mgToken);

                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmCodeView.setErrorText(result.errorText);
                        }
                    });
                }
            }
        };

        NXToyValidateMGTokenRequest request = new NXToyValidateMGTokenRequest(mgToken);
        NXToyRequestPostman.getInstance().postRequest(request, listener);
    }

    /**
     * Confirm starts the migration with the already validated token. Cancel has an empty handler,
     * so no request is sent and this screen stays.
     */
    private void showConfirmDialog(final Activity activity, final String mgToken) {
        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(activity);
                String checkDesc = localeManager.getString(R.string.npres_account_menu_receive_link_other_device_check_desc);
                String confirmText = localeManager.getString(R.string.confirm);
                String cancelText = localeManager.getString(R.string.npres_cancel);

                builder.setMessage(checkDesc);
                builder.setPositiveButton(confirmText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        migrationForGcid(mgToken);
                    }
                });

                builder.setNegativeButton(cancelText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                builder.create().show();
            }
        });
    }

    private void migrationForGcid(final String mgToken) {
        final NXToySessionManager sessionManager = NXToySessionManager.getInstance();
        NXToyRequestListener listener = new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    // On success the result is read as an NXToyMigrationForGcidResult to reach the
                    // new npsn and npToken.
                    NXToyMigrationForGcidResult migrationForGcidResult = (NXToyMigrationForGcidResult)result;

                    // The updated user is recorded with the GameCenter login type, whatever type
                    // the session had before.
                    NXPUpdatedUser user = new NXPUpdatedUser.Builder()
                                                .setNpsn(migrationForGcidResult.result.npsn)
                                                .setNpToken(migrationForGcidResult.result.npToken)
                                                .setLoginType(NXToyLoginType.LoginTypeGameCenter.getValue()).build();
                    // The session is updated before the listener is told, so the listener already
                    // sees the new account.
                    sessionManager.onUpdateUser(user);
                }

                // Failures are reported too, to the listener when there is one, and the dialog is
                // dismissed in either case.
                if (dialog != null) {
                    NPListener listener = dialog.getToyResultListener();
                    if (listener != null) {
                        listener.onResult(result);
                    }

                    dialog.dismiss();
                }
            }
        };

        // The gcId comes from the session that is current when the request is built.
        NXToyMigrationForGcidRequest request = new NXToyMigrationForGcidRequest(mgToken, sessionManager.getSession().getGcId());
        NXToyRequestPostman.getInstance().postRequest(request, listener);
    }
}
