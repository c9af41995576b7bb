package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;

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
            if (startedApplication == application) {
                return;
            }
            startedApplication = application;
        }

        Context applicationContext = activity.getApplicationContext();
        NXPApplicationConfigManager.getInstance().initialize(applicationContext);
        NXToySessionManager.getInstance().initialize(applicationContext);
        NXPActivityLifecycleCallbackManager.getInstance().registerApplication(activity.getApplication());
        ToyLog.d("NPAccount started. serviceId : " + NXPApplicationConfigManager.getInstance().getServiceId());
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
