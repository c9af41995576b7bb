/*
 * Hosts the account menu as a dialog whose content comes from a swappable NXPAccountMenuState,
 * starting with NXPAccountMenuInitialState. Once the activity exists, a progress dialog covers a
 * user-info request. On success the current state's view is rendered and the shared close handler
 * is installed; on failure the error goes to the caller's listener and the dialog closes. States
 * move the dialog on by calling changeState, which re-renders and rewires the close button the
 * same way. Back presses and configuration changes are forwarded to the active state, and the
 * close button reports USER_CANCEL.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.mdev.android.view.NXProgressDialog;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.accountmenu.implement.NXPAccountMenuChangeState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.implement.NXPAccountMenuInitialState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;
import kr.co.callalin.toy.listener.NPListener;

public class NXPAccountMenuDialog extends NPDialogBase {
    public final static String TAG = NXPAccountMenuDialog.class.getSimpleName();
    public final static String KEY_MEMBERSHIP = "membershipList";

    private NXProgressDialog progressBar;
    private NXPAccountMenuState accountMenuState = new NXPAccountMenuInitialState();
    private NPListener listener;

    /**
     * The listener is kept only in the field, while the theme and membership list go into the
     * arguments bundle; NXPAccountMenuChangeState reads the list back under KEY_MEMBERSHIP.
     */
    public static NXPAccountMenuDialog newInstance(Activity activity, ArrayList<Integer> membershipList,
                                                   NPListener listener) {
        NXPAccountMenuDialog dialog = new NXPAccountMenuDialog();
        dialog.listener = listener;

        Bundle arguments = new Bundle();
        arguments.putInt("android:theme", NXPAccountMenuDialog.getToyDefaultTheme(activity));
        arguments.putIntegerArrayList(KEY_MEMBERSHIP, membershipList);

        dialog.setArguments(arguments);

        dialog.accountMenuState = new NXPAccountMenuInitialState();

        return dialog;
    }

    @Override
    public View createView() {
        return getView();
    }

    @Override
    public void activityCreated() {
        final NPAccount npAccount = NPAccount.getInstance(getActivity());
        progressBar = new NXProgressDialog(getActivity());
        progressBar.show();

        npAccount.getUserInfo(new NPListener() {
            @Override
            public void onResult(final NXToyResult result) {
                // The callback can arrive off the main thread, and setContentView and dismiss must
                // run on it. A dialog no longer attached has nothing left to show.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.dismiss();

                        // Zero counts as success here. Any other code reaches the listener with
                        // its request tag replaced by ShowAccountMenu, and the dialog closes
                        // without showing a menu.
                        if (result.errorCode == 0) {
                            // createView must run before setCloseButtonClickListener, because
                            // states keep the view they inflate in createView and attach the close
                            // handler to that view.
                            getDialog().setContentView(accountMenuState.createView(NXPAccountMenuDialog.this));
                            accountMenuState.setCloseButtonClickListener(onCloseButtonClickListener);
                        } else {
                            if (listener != null) {
                                listener.onResult(new NXToyResult(result.errorCode
                                        , result.errorText, result.errorDetail, NXToyRequestTag.ShowAccountMenu.getValue()));
                            }

                            dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called by the states themselves to move between screens; the new state builds a fresh view
     * from this dialog and gets the same close handler.
     */
    public void changeState(NXPAccountMenuState state) {
        accountMenuState = state;

        getDialog().setContentView(accountMenuState.createView(this));
        accountMenuState.setCloseButtonClickListener(onCloseButtonClickListener);
    }

    @Override
    public void onBackPressed() {
        // While the user-info request is pending no state view has been set yet, so back is
        // swallowed. Before activityCreated the progress bar is null, and the press goes straight
        // to the state.
        if(progressBar != null && progressBar.isShowing()) {
            //do nothing
            return;
        }
        accountMenuState.onBackPressed(this);
    }

    public NPListener getToyResultListener() {
        return listener;
    }

    /**
     * One handler is shared by every state's view, which is why it checks the id: only closeBtn
     * closes the menu.
     */
    private View.OnClickListener onCloseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.closeBtn) {
                dismissDialog();
            }
        }
    };

    /**
     * Closing from the menu is reported to the listener, when there is one, as USER_CANCEL.
     */
    public void dismissDialog() {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);
        if (listener != null) {
            listener.onResult(new NXToyResult(NXToyErrorCode.USER_CANCEL.getCode()
                    , localeManager.getString(R.string.npres_cancel), "", NXToyRequestTag.ShowAccountMenu.getValue()));
        }

        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the change-account state reacts to configuration changes, by redrawing its
        // membership UI; other states ignore them.
        if (accountMenuState instanceof NXPAccountMenuChangeState) {
            ((NXPAccountMenuChangeState) accountMenuState).onConfigurationChanged(getActivity());
        }
    }
}
