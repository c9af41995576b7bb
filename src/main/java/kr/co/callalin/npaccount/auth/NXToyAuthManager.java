/*
 * Drives sign-in through one shared instance. changeAccount either posts a guest login at once or
 * keeps the caller's listener and starts the provider's sign-in activity. The host must then pass
 * that activity's result to onActivityResult, which posts the login with the returned id and
 * token. Every login goes through signIn, which updates the session manager from the server's
 * answer before passing the result on. signInWithPendingAuthenticationInfo sends again the
 * credentials stored there when an earlier answer asked for more. The waiting provider listener is
 * the only state held between calls, so a second provider sign-in started before the first result
 * replaces the first listener.
 */
package kr.co.callalin.npaccount.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.NXPUpdatedUser;
import com.callalin.platform.auth.model.NXPPendingAuthenticationInfo;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.providersignin.ProviderSignInActivity;

import java.util.UUID;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.request.NXToyLoginRequest;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.toy.android.ui.constants.NXToyRequestCodes;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Signs in with a login type. A guest signs in at the account server with its device id; a
 * provider type first opens the provider's sign-in screen for a result, and the token it hands
 * back signs in at the server. A successful sign-in updates the session; a sign-in that needs more
 * authentication keeps the pending information so that it can be completed.
 */
public class NXToyAuthManager {
    /**
     * The guest id persists across launches in this private preferences file under this key.
     */
    private static final String PREF_NAME = "NXToyAuthPref";
    private static final String KEY_GUEST_ID = "guestId";

    /**
     * The instance is created with the class, so getInstance never returns null and needs no
     * locking.
     */
    private static final NXToyAuthManager instance = new NXToyAuthManager();

    /** The sign-in waiting for the provider's screen; one at a time. */
    private NPListener providerSignInListener;

    public static NXToyAuthManager getInstance() {
        return instance;
    }

    private NXToyAuthManager() {
    }

    public void changeAccount(@NonNull Activity activity, int loginType, @NonNull NPListener listener) {
        if (loginType == NXToyLoginType.LoginTypeGuest.getValue()) {
            // A guest needs no provider screen: its stored device id serves as the id, and its
            // token is empty.
            signIn(loginType, getGuestId(activity), "", false, listener);
            return;
        }
        // The listener is held until onActivityResult takes it; setting it here drops any earlier
        // sign-in still waiting for its screen.
        providerSignInListener = listener;
        Intent intent = new Intent(activity, ProviderSignInActivity.class);
        intent.putExtra(ProviderSignInActivity.EXTRA_LOGIN_TYPE, loginType);
        // The result reaches the host activity's onActivityResult, which must hand it to this
        // manager's onActivityResult with the same request code.
        activity.startActivityForResult(intent, NXToyRequestCodes.REQ_PROVIDER_SIGNIN_CODE);
    }

    /**
     * Completes the sign-in that needed more authentication, with what that sign-in kept.
     */
    public void signInWithPendingAuthenticationInfo(@NonNull Activity activity, @NonNull NPListener listener) {
        NXPPendingAuthenticationInfo pendingInfo = NXToySessionManager.getInstance().getPendingAuthenticationInfo();
        // With no stored information there is nothing to send again, so the listener gets an
        // UNKNOWN_ERROR result at once and no request is made.
        if (pendingInfo == null) {
            listener.onResult(new NXToyResult(NXToyErrorCode.UNKNOWN_ERROR.getCode(),
                    "no pending authentication", "", NXToyRequestTag.Login.getValue()));
            return;
        }
        NXPProviderAuthenticationInfo authInfo = pendingInfo.getProviderAuthenticationInfo();
        char[] token = authInfo.getPasswordChars();
        // Passing true marks the request as completing an earlier sign-in; a missing token is sent
        // as an empty string.
        signIn(authInfo.getLoginType(), authInfo.getId(), token == null ? "" : new String(token), true, listener);
    }

    /**
     * Takes the provider screen's result; false when the result is not this manager's.
     */
    public boolean onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // Results with another request code, or ones that arrive when no provider sign-in is
        // waiting, are left for the caller to handle.
        if (requestCode != NXToyRequestCodes.REQ_PROVIDER_SIGNIN_CODE || providerSignInListener == null) {
            return false;
        }
        NPListener listener = providerSignInListener;
        // The listener is cleared before any callback, so a repeated result for the same request
        // code is refused rather than answered twice.
        providerSignInListener = null;
        // A cancelled screen, or one that returns no data, ends the sign-in with USER_CANCEL and
        // the cancel text in the SDK's locale.
        if (resultCode != Activity.RESULT_OK || data == null) {
            String cancelText = NXToyLocaleManager.getInstance(activity.getApplicationContext()).getString(R.string.npres_cancel);
            listener.onResult(new NXToyResult(NXToyErrorCode.USER_CANCEL.getCode(), cancelText, "",
                    NXToyRequestTag.Login.getValue()));
            return true;
        }
        signIn(data.getIntExtra(ProviderSignInActivity.EXTRA_LOGIN_TYPE, 0),
                data.getStringExtra(ProviderSignInActivity.EXTRA_ID),
                data.getStringExtra(ProviderSignInActivity.EXTRA_TOKEN), false, listener);
        return true;
    }

    private void signIn(final int loginType, final String id, final String token, boolean pending,
                        final NPListener listener) {
        NXToyRequestPostman.getInstance().postRequest(new NXToyLoginRequest(loginType, id, token, pending),
                new NXToyRequestListener() {
                    @Override
                    public void onComplete(NXToyResult result) {
                        NXToySessionManager sessionManager = NXToySessionManager.getInstance();
                        NXToyLoginResult loginResult = (NXToyLoginResult) result;
                        NXToyErrorCode errorCode = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(result.errorCode);
                        if (errorCode == NXToyErrorCode.SUCCESS) {
                            // Success clears any pending information, so a later recover or
                            // resolve call finds none and fails at once.
                            sessionManager.onUpdatePendingAuthInfo(null);
                            NXPUpdatedUser user = new NXPUpdatedUser.Builder()
                                    .setNpsn(loginResult.result.npsn)
                                    .setNpToken(loginResult.result.npToken)
                                    .setLoginType(loginResult.result.loginType)
                                    .setGcId(loginResult.result.gcid)
                                    .setName(loginResult.result.name)
                                    .build();
                            sessionManager.onUpdateUser(user);
                        } else if (errorCode == NXToyErrorCode.NEED_AUTH
                                || errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE
                                || errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER) {
                            // The id and token just sent are kept so that
                            // signInWithPendingAuthenticationInfo can send them again.
                            NXPProviderAuthenticationInfo authInfo =
                                    new NXPProviderAuthenticationInfo(loginType, id, token.toCharArray());
                            // A withdrawal in progress keeps its expiry time. The other two cases
                            // keep the npsn the server returned instead, with an expiry of 0.
                            NXPPendingAuthenticationInfo pendingInfo = errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER
                                    ? new NXPPendingAuthenticationInfo(authInfo, loginResult.result.withdrawExpiresIn, result.errorCode)
                                    : new NXPPendingAuthenticationInfo(authInfo, 0L, loginResult.result.npsn, result.errorCode);
                            sessionManager.onUpdatePendingAuthInfo(pendingInfo);
                        }
                        ToyLog.d("Sign-in with type " + loginType + " : " + result.errorCode);
                        // The listener hears every outcome, success or not, and only after the
                        // session has been updated.
                        listener.onResult(result);
                    }
                });
    }

    /** The device's guest id, made once and kept. */
    private String getGuestId(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String guestId = preferences.getString(KEY_GUEST_ID, null);
        // The first call makes a random UUID and stores it; apply writes it in the background, and
        // later calls return the stored id.
        if (guestId == null) {
            guestId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_GUEST_ID, guestId).apply();
        }
        return guestId;
    }
}
