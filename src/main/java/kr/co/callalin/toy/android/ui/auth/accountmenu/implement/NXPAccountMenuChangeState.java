/*
 * Drives the account-switch screen of the account menu. It inflates the change view, fills it with
 * the session's login type and the membership list from the dialog's arguments, and turns a tap on
 * an entry into an account change through NXToyAuthManager. Both changeAccount and the
 * pending-authentication retry report to the single loginListener. That listener hides the loading
 * dialog, then on the main thread hands the result to the caller and closes the menu, asks the
 * user first, shows a popup, or toasts the error. The dialog, activity and caller's listener are
 * captured in createView, so the other methods rely on it having run.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.implement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.NXToyAuthManager;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.view.NXPAccountMenuChangeView;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPAccountMenuChangeState implements NXPAccountMenuState {
    private NXPAccountMenuDialog accountMenuDialog;
    private NXPAccountMenuChangeView changeView;
    private Activity activity;
    private NPLoadingDialog loadingDialog;

    private NPListener listener;
    private Handler handler;
    private NXToyLocaleManager localeManager;

    /**
     * The loading dialog is dismissed for every outcome before the rest of the handling is moved
     * to the main thread.
     */
    private NPListener loginListener = new NPListener() {
        @Override
        public void onResult(final NXToyResult result) {
            loadingDialog.dismiss();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                        NXToyLoginResult loginResult = (NXToyLoginResult) result;
                        // With the activity finishing or gone no alert can be shown, so a
                        // successful result is delivered and the menu closed directly, whatever
                        // its loginResultType.
                        if (!isActivityAvailable(activity)) {
                            handleSignInResult(loginResult);

                            return;
                        }

                        // A loginResultType of 2 first shows an alert, and the result is delivered
                        // only once the user confirms or cancels it; any other value is delivered
                        // at once.
                        if (loginResult.result.loginResultType != 2) {
                            handleSignInResult(loginResult);
                        } else {
                            showAccountChangeAlertDialog(loginResult);
                        }
                    } else if (result.errorCode == NXToyErrorCode.AUTH_BANNED_USER.getCode() && NXToyCommonPreferenceController.getInstance().useBanDialog()) {
                        // If using BanDialog, do not display toast
                    } else {
                        handleSignInError(activity, result);
                    }
                }
            });
        }
    };

    /**
     * Maps the numeric code to the error enum to pick a response. Only the default branch toasts;
     * for errorText "Failed" and code 123 its text reads Failed(123).
     */
    private void handleSignInError(Activity activity, NXToyResult result) {
        NXToyErrorCode errorCode = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(result.errorCode);
        switch (errorCode){
            case NEED_AUTH:
            case USING_NPSN_USER_NEED_RESOLVE:
            case WITHDRAWAL_PROCESSING_BY_THE_USER:
            {
                // These three codes retry through pending authentication info with the same
                // loginListener, so the retry's result comes back through this same handling.
                signInWithPendingAuthenticationInfo(activity);
                break;
            }
            case NEED_CHANNELING_AGREE:
            {
                // Channeling agreement errors get a modal popup instead of a toast, and the menu
                // stays on this screen.
                showErrorPopup(result);
                break;
            }

            default:
            {
                // The error text is an argument, so a '%' in it is shown as it is.
                String errorMessage = String.format("%s(%d)", result.errorText, result.errorCode);
                NXToastUtil.show(activity.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                break;
            }
        }
    }

    /**
     * Created lazily on first use and reused after that; it is bound to the main looper, so posted
     * actions run on the UI thread.
     */
    private Handler getMainHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    /**
     * Runs the action at once when already on the main thread, avoiding a needless post; from any
     * other thread it is posted to the main handler.
     */
    private void runOnUiThread(@NonNull Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            getMainHandler().post(action);
    }

    @Override
    public View createView(NXPAccountMenuDialog dialog) {
        // The dialog, its activity and the caller's listener are captured here for use by the
        // click, sign-in and popup methods.
        accountMenuDialog = dialog;
        activity = accountMenuDialog.getActivity();
        listener = accountMenuDialog.getToyResultListener();

        int loginType = NXToySessionManager.getInstance().getSession().getType();

        // A new loading dialog is made for each createView call. changeAccount and the
        // pending-authentication retry show it, and loginListener dismisses it.
        loadingDialog = new NPLoadingDialog(activity);

        Context applicationContext = activity.getApplicationContext();
        localeManager = NXToyLocaleManager.getInstance(applicationContext);

        LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        changeView = (NXPAccountMenuChangeView) inflater.inflate(R.layout.nxp_account_menu_change, null);

        NXToyCommonPreferenceController toyCommonPreferenceController = NXToyCommonPreferenceController.getInstance();
        boolean isTpaServer = toyCommonPreferenceController.useTPA();
        boolean isGbNexonCI = NPOptionManager.getInstance().getOptions().useNexonCI();
        boolean isGbKrpcEnvironment = toyCommonPreferenceController.isAvailableGbKrpcEnvironment();
        boolean isGbArenaEnvironment = toyCommonPreferenceController.isAvailableGbArenaEnvironment();

        // The title image appears when any one of the three flags is set; otherwise the view keeps
        // the visibility its layout gives it.
        if (isGbKrpcEnvironment || isTpaServer || isGbNexonCI) {
            changeView.setTitleImageVisibility(View.VISIBLE);
        }

        // Terms and privacy links are wired only in the arena environment. changeView is already
        // inflated here, so the null guard in setTermsAndPrivacyPolicy passes.
        if (isGbArenaEnvironment) {
            setTermsAndPrivacyPolicy();
        }

        // Reads back the list that NXPAccountMenuDialog.newInstance stored; it is null if the
        // caller passed null.
        ArrayList<Integer> membershipList = accountMenuDialog.getArguments().getIntegerArrayList(NXPAccountMenuDialog.KEY_MEMBERSHIP);

        changeView.setAccountDescription(loginType);
        changeView.setMembershipList(membershipList);
        changeView.updateMembershipUI(activity);

        // One listener covers the whole view: backBtn leads back, and any other click is taken as
        // an account choice whose tag carries the login type.
        changeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (view.getId() == R.id.backBtn) {
                    onBackButtonPressed(dialog);
                } else {
                    changeAccount(view.getTag());
                }
            }
        });

        return changeView;
    }

    @Override
    public void setCloseButtonClickListener(View.OnClickListener closeButtonClickListener) {
        changeView.setCloseButtonClickListener(closeButtonClickListener);
    }

    @Override
    public void onBackPressed(NXPAccountMenuDialog dialog) {
        onBackButtonPressed(dialog);
    }

    /**
     * Back replaces this state with a fresh NXPAccountMenuInitialState through the dialog's
     * changeState, which re-renders the menu.
     */
    private void onBackButtonPressed(NXPAccountMenuDialog dialog) {
        dialog.changeState(new NXPAccountMenuInitialState());
    }

    /**
     * The popup shows the error text followed by the code in parentheses. Its confirm handler is
     * empty, so the menu stays on this screen.
     */
    private void showErrorPopup(NXToyResult result) {
        String message = result.errorText + " (" + result.errorCode + ")";

        NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(activity);

        builder.setMessage(message);
        builder.setPositiveButton(localeManager.getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        builder.create().show();
    }

    /**
     * Confirming and cancelling both lead to handleSignInResult, so the caller gets the successful
     * result either way and the menu closes.
     */
    private void showAccountChangeAlertDialog(final NXToyResult result) {
        NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(activity);
        String confirmText = localeManager.getString(R.string.confirm);

        builder.setMessage(localeManager.getString(R.string.npres_account_menu_desc_login_success));
        builder.setPositiveButton(confirmText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSignInResult(result);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                handleSignInResult(result);
            }
        });

        builder.create().show();
    }

    /**
     * Delivers the result to the listener, if any, then closes the whole account menu.
     */
    private void handleSignInResult(NXToyResult result) {
        if (listener != null) {
            listener.onResult(result);
        }

        accountMenuDialog.dismiss();
    }

    /**
     * The loading dialog shown here is dismissed by loginListener when the retry finishes.
     */
    private void signInWithPendingAuthenticationInfo(@NonNull Activity activity) {
        loadingDialog.show();

        NXToyAuthManager.getInstance().signInWithPendingAuthenticationInfo(activity, loginListener);
    }

    private void changeAccount(Object tag) {
        // Clicks on views without a tag are only logged. A non-null tag must be an Integer because
        // of the cast below.
        if (tag == null) {
            ToyLog.e("loginType Tag is null");
            return;
        }

        int loginType = (Integer) tag;

        NXToyLoginType loginTypeEnum = NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType);

        // Only these login types show the loading dialog. Other types still reach
        // NXToyAuthManager.changeAccount, just without it.
        switch (loginTypeEnum) {
            case LoginTypeGuest:
            case LoginTypeFaceBook:
            case LoginTypeGameCenter:
            case LoginTypeTwitter:
            case LoginTypeNaver:
            case LoginTypeNaverChannel:
            case LoginTypeNXNet:
            case LoginTypeVKontakte:
            case LoginTypeGoogle:
            case LoginTypeEmail:
            case LoginTypeNXArena:
            case LoginTypeApple:
                loadingDialog.show();
                break;
        }

        // activity was captured in createView and is null if the dialog had no activity then.
        if (activity != null) {
            NXToyAuthManager.getInstance().changeAccount(activity, loginType, loginListener);
        }
    }

    /**
     * Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check
     * isFinishing alone.
     */
    private boolean isActivityAvailable(Activity activity) {
        if(activity == null) {return false;}

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !(activity.isFinishing() || activity.isDestroyed());
        }
        else {
            return !activity.isFinishing();
        }
    }

    /**
     * Chooses the page from the clicked view's tag, opened full screen. A tag equal to the
     * localized terms-of-use link string opens the terms URL, any other non-empty tag opens the
     * privacy policy URL, and an empty or null tag is ignored.
     */
    private View.OnClickListener onLinkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();

            if(NXStringUtil.isNull(tag)) {
                return;
            }

            String url;
            if (tag.equals(localeManager.getString(R.string.npres_auth_arena_terms_of_use_link))) {
                url = NXPArenaUtil.getTermURL();
            } else {
                url = NXPArenaUtil.getPolicyURL();
            }

            NXPWebInfo webInfo = new NXPWebInfo();
            webInfo.setFullScreen(true);
            webInfo.setUrl(url);

            NXBoardManager.getInstance(activity.getApplicationContext()).showWeb(activity, webInfo, null);
        }
    };

    /**
     * Does nothing until createView has inflated the view.
     */
    public void setTermsAndPrivacyPolicy() {
        if (changeView == null) {
            return;
        }

        changeView.setTermsAndPrivacyPolicy(onLinkButtonClickListener);
    }

    /**
     * Called by NXPAccountMenuDialog on configuration changes so the membership UI is rebuilt
     * against the given context.
     */
    public void onConfigurationChanged(final Context context) {
        changeView.updateMembershipUI(context);
    }
}
