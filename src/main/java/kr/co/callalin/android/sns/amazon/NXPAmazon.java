/*
 * Adapts the Amazon authorization SDK to the auth plugin contract. login first tries a silent
 * getAccessToken and starts interactive authorization only if that fails; the outcome of that flow
 * arrives on the listener registered once on a lazily built RequestContext and goes to the pending
 * loginListener. Each token obtained is cached in a private preferences file; isConnected only
 * checks that cache, and logout clears it. A lifecycle callback forwards onResume of the activity
 * that started authorization to the RequestContext, as the SDK needs. The constructor throws when
 * the API key, client id or game id config is missing, and the friends calls report
 * CODE_NOT_SUPPORT.
 */
package kr.co.callalin.android.sns.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.callalin.core.android.NXPActivityLifecycleCallbackAdapter;
import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.mdev.android.util.NXActivityUtil;

public class NXPAmazon extends NPAuthPlugin {
    public static final String SERVICE_NAME = "amazon";

    private static final String AMAZON_PREF_NAME = "nxpAmazonPreference";
    private static final String ACCESS_TOKEN_KEY_NAME = "nxpAmazonTokenKey";

    /**
     * Requested together with the profile scope in both authorize and getAccessToken, so the
     * silent and interactive paths ask for the same scopes.
     */
    private static final String SCOPE_PRIME = "prime:benefit_status";

    /**
     * A store separate from the base getPref file; it holds only the cached access token under
     * ACCESS_TOKEN_KEY_NAME.
     */
    private SharedPreferences preferences;
    /**
     * Built once by getRequestContext and then reused, so the authorize listener is registered a
     * single time.
     */
    private RequestContext requestContext = null;
    /**
     * The activity that began authorize, held weakly so it is not kept alive; every authorize
     * outcome clears it.
     */
    private WeakReference<Activity> weakActivity = new WeakReference<>(null);
    /**
     * The listener waiting for the current interactive login; dispatchLoginResult takes it out and
     * clears it.
     */
    private AtomicReference<NPAuthListener> loginListener = new AtomicReference<>();

    /**
     * Throws IllegalStateException when NXStringUtil.isNull holds for any of the three config
     * values, so callers must be ready to catch it when creating the plugin.
     */
    public NXPAmazon(@NonNull Context context) throws IllegalStateException {
        super(context);

        String amazonApiKey = getAmazonApiKey();
        String amazonClientId = getAmazonClientId();
        String amazonGameId = getAmazonGameId();

        if (NXStringUtil.isNull(amazonApiKey) || NXStringUtil.isNull(amazonClientId) || NXStringUtil.isNull(amazonGameId)) {
            throw new IllegalStateException("AmazonAPIKey, AmazonClientId or AmazonGameId is not valid.");
        }

        preferences = context.getSharedPreferences(AMAZON_PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Registered in authorize. On each resume it forwards to requestContext.onResume only when the
     * resumed activity is the one stored in weakActivity.
     */
    private NXPActivityLifecycleCallbackAdapter activityLifecycleCallback = new NXPActivityLifecycleCallbackAdapter() {
        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            Activity currentActivity = weakActivity.get();

            // Once the stored activity is no longer running, the reference is dropped and later
            // resumes forward nothing.
            if (NXActivityUtil.isNotRunningActivity(currentActivity)) {
                weakActivity.clear();
                return;
            }

            if (null != requestContext && currentActivity.equals(activity)) {
                requestContext.onResume();
            }
        }
    };

    @Override
    public void login(@NonNull final Activity activity, final NPAuthListener listener) {
        ToyLog.d("Login with Amazon.");

        NPAuthListener loginCallback = new NPAuthListener() {
            @Override
            public void onResult(int resultCode, String message, Bundle bundle) {
                if (resultCode == NXToyErrorCode.SUCCESS.getCode()) {
                    dispatchResult(listener, NXToyErrorCode.SUCCESS.getCode(), "", bundle);
                } else {
                    authorize(activity, listener);
                }
            }
        };

        getAccessToken(applicationContext, loginCallback);
    }

    /**
     * Sends the authorize request, then records the activity and the listener and registers the
     * lifecycle callback. If any step throws, both are cleared and AMAZON_LOGIN_FAILED is reported
     * to the listener directly with the exception message.
     */
    private void authorize(@NonNull Activity activity, final NPAuthListener listener) {
        try {
            final Scope[] scopes = {ProfileScope.profile(), ScopeFactory.scopeNamed(SCOPE_PRIME)};

            AuthorizationManager.authorize(new AuthorizeRequest.Builder(getRequestContext())
                    .addScopes(scopes)
                    .build());

            weakActivity = new WeakReference<>(activity);
            loginListener.set(listener);

            NXPActivityLifecycleCallbackManager.getInstance().addActivityLifecycleCallbacks(activityLifecycleCallback);
        } catch (Exception e) {
            e.printStackTrace();

            ToyLog.d("Amazon Login failed with exception.", "exception", e.toString());

            weakActivity.clear();
            loginListener.set(null);
            dispatchResult(listener, NXToyErrorCode.AMAZON_LOGIN_FAILED.getCode(), e.getMessage(), null);
        }
    }

    @NonNull
    private RequestContext getRequestContext() {
        if (null != requestContext) {
            return requestContext;
        }

        requestContext = RequestContext.create(applicationContext);
        requestContext.registerListener(new AuthorizeListener() {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                ToyLog.d("Amazon Login Succeed.");

                weakActivity.clear();

                // The success bundle here holds only KEY_ACCESSTOKEN, unlike getAccessToken, which
                // also adds KEY_SNS_NAME.
                String accessToken = authorizeResult.getAccessToken();

                if (NXStringUtil.isNull(accessToken)) {
                    dispatchLoginResult(NXToyErrorCode.AMAZON_LOGIN_FAILED.getCode(), "AccessToken is null or empty.", null);
                    return;
                }

                // Caching the token is what makes isConnected return true afterwards.
                preferences.edit().putString(ACCESS_TOKEN_KEY_NAME, accessToken).apply();

                Bundle result = new Bundle();
                result.putString(KEY_ACCESSTOKEN, accessToken);

                dispatchLoginResult(NXToyErrorCode.SUCCESS.getCode(), "", result);
            }

            @Override
            public void onError(AuthError authError) {
                ToyLog.d("Failed Amazon Login with error.", "authError", authError.toString());

                weakActivity.clear();
                dispatchLoginResult(NXToyErrorCode.AMAZON_LOGIN_FAILED.getCode(), authError.getMessage(), null);
            }

            @Override
            public void onCancel(AuthCancellation authCancellation) {
                ToyLog.d("Canceled Amazon Login.");

                weakActivity.clear();
                dispatchLoginResult(NXToyErrorCode.AMAZON_LOGIN_CANCELED.getCode(), authCancellation.getDescription(), null);
            }
        });

        return requestContext;
    }

    @Override
    public void logout(Context context, NPAuthListener listener) {
        ToyLog.d("Logout Amazon");

        try {
            AuthorizationManager.signOut(context, new Listener<Void, AuthError>() {
                @Override
                public void onSuccess(Void aVoid) {
                    ToyLog.d("Amazon Logout succeed");
                }

                @Override
                public void onError(AuthError authError) {
                    ToyLog.d("Failed Amazon Logout with error.", "authError", authError.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            ToyLog.d("Failed Amazon Logout with exception", "exception", e.toString());
        }

        preferences.edit().remove(ACCESS_TOKEN_KEY_NAME).apply();

        dispatchResult(listener, NXToyErrorCode.SUCCESS.getCode(), "", null);
    }

    @Override
    public void getUserInfo(final Context applicationContext, final NPAuthListener listener) {
        ToyLog.d("getUserInfo Amazon");

        getAccessToken(applicationContext, new NPAuthListener() {
            @Override
            public void onResult(int resultCode, String desc, Bundle bundle) {
                if (resultCode != NXToyErrorCode.SUCCESS.getCode()) {
                    ToyLog.d("Failed to get AccessToken");

                    dispatchResult(listener, resultCode, desc, null);

                    return;
                }

                // Captured here so the token from the lookup can be added to the user-info bundle.
                final String accessToken = bundle.getString(KEY_ACCESSTOKEN);

                try {
                    User.fetch(applicationContext, new Listener<User, AuthError>() {
                        @Override
                        public void onSuccess(User user) {
                            if (null == user) {
                                dispatchResult(listener, NXToyErrorCode.AMAZON_GET_USERINFO_FAILED.getCode(), "User is null", null);
                                return;
                            }

                            String amazonUserId = user.getUserId();
                            String amazonUsername = user.getUserName();
                            String amazonUsermail = user.getUserEmail();

                            ToyLog.d("Succeeded User.fetch",
                                    "amazonUserId", amazonUserId,
                                    "amazonUserName", amazonUsername,
                                    "amazonUserEmail", amazonUsermail
                            );

                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_ID, amazonUserId);
                            bundle.putString(KEY_ACCESSTOKEN, accessToken);
                            bundle.putString(KEY_EMAIL, amazonUsermail);
                            bundle.putString(KEY_NAME, amazonUsername);

                            dispatchResult(listener, NXToyErrorCode.SUCCESS.getCode(), "", bundle);
                        }

                        @Override
                        public void onError(AuthError authError) {
                            ToyLog.d("Failed User.fetch with error", "error", authError.toString());

                            dispatchResult(listener, NXToyErrorCode.AMAZON_GET_USERINFO_FAILED.getCode(), authError.toString(), null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    ToyLog.d("Failed User.fetch with exception", "exception", e.toString());

                    dispatchResult(listener, NXToyErrorCode.AMAZON_GET_USERINFO_FAILED.getCode(), e.toString(), null);
                }
            }
        });
    }

    @Override
    public void getFriends(Context context, boolean cont, NPAuthFriendsListener listener) {
        if (null != listener) {
            listener.onResult(CODE_NOT_SUPPORT, "not supported", false, null);
        }
    }

    @Override
    public void getFriendsAll(Context context, NPAuthFriendsListener listener) {
        if (null != listener) {
            listener.onResult(CODE_NOT_SUPPORT, "not supported", false, null);
        }
    }

    @Override
    public boolean needToLinkMemIdToNpsn() {
        return false;
    }

    @Override
    public boolean supportSocialConnectWithGuest() {
        return true;
    }

    @Override
    public int getProviderCode() {
        return NXToyLoginType.LoginTypeAmazon.getValue();
    }

    @Override
    public void getAccessToken(Context context, final NPAuthListener listener) {
        ToyLog.d("getAccessToken Amazon");

        try {
            AuthorizationManager.getToken(context, new Scope[]{ProfileScope.profile(), ScopeFactory.scopeNamed(SCOPE_PRIME)}, new Listener<AuthorizeResult, AuthError>() {
                @Override
                public void onSuccess(AuthorizeResult authorizeResult) {
                    String accessToken = authorizeResult.getAccessToken();

                    if (NXStringUtil.isNull(accessToken)) {
                        ToyLog.d("AccessToken is null or empty.");

                        dispatchResult(listener, NXToyErrorCode.AMAZON_GET_TOKEN_FAILED.getCode(), "AccessToken is null or empty.", null);
                        return;
                    }

                    ToyLog.d("Succeeded getAccessToken");

                    preferences.edit().putString(ACCESS_TOKEN_KEY_NAME, accessToken).apply();

                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_SNS_NAME, SERVICE_NAME);
                    bundle.putString(KEY_ACCESSTOKEN, accessToken);

                    dispatchResult(listener, NXToyErrorCode.SUCCESS.getCode(), "", bundle);
                }

                @Override
                public void onError(AuthError authError) {
                    ToyLog.d("Failed getAccessToken with error.", "authError", authError.toString());

                    dispatchResult(listener, NXToyErrorCode.AMAZON_GET_TOKEN_FAILED.getCode(), authError.toString(), null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            ToyLog.d("Failed getAccessToken with exception", "exception", e.toString());

            dispatchResult(listener, NXToyErrorCode.AMAZON_GET_TOKEN_FAILED.getCode(), e.getMessage(), null);
        }
    }

    @Override
    public void isConnect(Context context, NPAuthListener listener) {
        if (isConnected()) {
            dispatchResult(listener, NXToyErrorCode.SUCCESS.getCode(), "", null);
        } else {
            dispatchResult(listener, NXToyErrorCode.AMAZON_NOT_CONNECTED.getCode(), "not connected", null);
        }
    }

    @Override
    public boolean isConnected() {
        // True whenever a non-empty token is cached. Successful getAccessToken or login calls
        // write it, and only logout removes it.
        return NXStringUtil.isNotNull(preferences.getString(ACCESS_TOKEN_KEY_NAME, null));
    }

    /**
     * Convenience overload that uses the stored application context.
     */
    public void getAccessToken(NPAuthListener listener) {
        getAccessToken(applicationContext, listener);
    }

    @NonNull
    public String getAmazonApiKey() {
        return NXPApplicationConfigManager.getInstance().getAmazonApiKey();
    }

    @NonNull
    public String getAmazonClientId() {
        return NXPApplicationConfigManager.getInstance().getAmazonClientId();
    }

    @NonNull
    public String getAmazonGameId() {
        return NXPApplicationConfigManager.getInstance().getAmazonGameId();
    }

    /**
     * getAndSet(null) delivers each pending login listener at most once. A later SDK callback with
     * no new authorize in between finds null and is dropped.
     */
    private void dispatchLoginResult(int resultCode, String message, Bundle bundle) {
        NPAuthListener listener = loginListener.getAndSet(null);

        dispatchResult(listener, resultCode, message, bundle);
    }

    /**
     * A null listener is allowed; the result is then discarded.
     */
    private void dispatchResult(NPAuthListener listener, int resultCode, String message, Bundle bundle) {
        if (null != listener) {
            listener.onResult(resultCode, message, bundle);
        }
    }
}
