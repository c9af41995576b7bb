package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;

import java.util.List;

import kr.co.callalin.npaccount.auth.NXToyAuthManager;
import kr.co.callalin.npaccount.auth.request.NXToyAgreeTermsRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetUserInfoRequest;
import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.npaccount.setting.NPOptions;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The account SDK's entry point. A game creates it with its activity and hands it the
 * activity's lifecycle.
 */
public class NPAccount {

    private static NPAccount instance;

    /**
     * The application the SDK was started for; releasing the SDK clears it so the next game start
     * starts it again.
     */
    private static Application startedApplication = null;

    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            startedApplication = null;
        }
    };

    public static synchronized NPAccount getInstance(Activity activity) {
        if (instance == null) {
            instance = new NPAccount();
        }
        return instance;
    }

    /**
     * Starts the SDK once for the app, on its first call: settings from the manifest, the stored
     * session, and the lifecycle callbacks registered with the Application.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Application application = activity.getApplication();
        synchronized (NPAccount.class) {
            // Checking and setting happen under the class lock, so activities created together
            // start the SDK once. A different Application object starts it again.
            if (startedApplication == application) {
                return;
            }
            // The application is marked as started before the steps below run, so those steps are
            // not repeated on a later call even if one of them fails.
            startedApplication = application;
        }

        Context applicationContext = activity.getApplicationContext();
        // Only the application context is passed on, never the activity.
        NXPApplicationConfigManager.getInstance().initialize(applicationContext);
        NXToyCommonPreferenceController.getInstance().initialize(applicationContext);
        NXToySessionManager.getInstance().initialize(applicationContext);
        NXPActivityLifecycleCallbackManager.getInstance().registerApplication(activity.getApplication());
        ToyLog.d("NPAccount started. serviceId : " + NXPApplicationConfigManager.getInstance().getServiceId());
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * Results of screens the SDK started (the providers' sign-in) go to the sign-in waiting for
     * them.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The auth manager ignores results that are not its own. The answer goes to the listener
        // that login stored.
        NXToyAuthManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Asks the account server for the signed-in user; the answer is an NXToyGetUserInfoResult.
     */
    public void getUserInfo(final NPListener listener) {
        NXToyRequestPostman.getInstance().postRequest(new NXToyGetUserInfoRequest(), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                listener.onResult(result);
            }
        });
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    // Terms

    /** Setting (system property): "true" makes the account a global one. */
    public static final String GLOBAL_PROPERTY = "npaccount.global";

    /**
     * Global accounts get the terms as a list and read each term's text from the page server.
     */
    public boolean isGlobal() {
        // Boolean.getBoolean reads a JVM system property. Only "true", in any case, counts; an
        // unset property is false.
        return Boolean.getBoolean(GLOBAL_PROPERTY);
    }

    public NPOptions getOptions() {
        return NPOptionManager.getInstance().getOptions();
    }

    /**
     * Records at the account server that the user agreed to the terms with isAgree 1; the answer
     * is an NXToyAgreeTermResult.
     */
    public void agree(Activity activity, List<NXToyTerm> terms, final NPListener listener) {
        NXToyRequestPostman.getInstance().postRequest(new NXToyAgreeTermsRequest(terms), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // The listener gets every answer, success or failure.
                listener.onResult(result);
            }
        });
    }

    /** Who hears the sign-in in progress: login's listener, or the one handed on with the provider's result. */
    private NPListener loginListener;

    /**
     * Signs in with a login type: a guest at the account server at once; a provider through its
     * sign-in screen, whose result the activity hands to onActivityResult with a listener.
     */
    public void login(Activity activity, int loginType, NPListener listener) {
        // A login started before the previous one answers takes over the listener. The first
        // answer then goes to the newer caller, and any later answer is dropped.
        loginListener = listener;
        NXToyAuthManager.getInstance().changeAccount(activity, loginType, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                // The listener is read and cleared before it is called, so each listener hears at
                // most one answer.
                NPListener listener = loginListener;
                loginListener = null;
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Completes a provider's sign-in at the account server with the screen's result; the answer
     * goes to this listener.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, NPListener listener) {
        NPListener waiting = loginListener;
        // The given listener takes over the answer for this result.
        loginListener = listener;
        if (!NXToyAuthManager.getInstance().onActivityResult(activity, requestCode, resultCode, data)) {
            // The result was not the auth manager's, so the previous listener is restored and a
            // waiting login still gets its answer.
            loginListener = waiting;
        }
    }

    /** After a sign-in answered 1301 (the user is leaving): signs the user in again, which cancels the withdrawal. */
    public void recoverUser(Activity activity, NPListener listener) {
        // Both this and resolveAlreadyLoginedUser send again whatever sign-in was kept by the last
        // answer that needed more authentication.
        NXToyAuthManager.getInstance().signInWithPendingAuthenticationInfo(activity, listener);
    }

    /** After a sign-in answered 1202 (the provider's account belongs to another user): signs in to that user. */
    public void resolveAlreadyLoginedUser(Activity activity, NPListener listener) {
        NXToyAuthManager.getInstance().signInWithPendingAuthenticationInfo(activity, listener);
    }
}
