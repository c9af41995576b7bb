/*
 * Keeps the signed-in user's session as a process-wide singleton. The session, per-type SNS enable
 * flags, SNS user info and a separate auto sign-in session are stored as JSON strings in a private
 * SharedPreferences file. initialize must run first: it opens the preferences and loads the stored
 * values, and before that any call that touches preference or snsEnableMap throws
 * NullPointerException. Platform callbacks merge user, token and credential changes under
 * sessionLock, persist the result and notify observers, with onChange when the user is replaced or
 * logged out and onUpdate otherwise. The request credential is built lazily from the session's
 * npsn and token, and it is reset whenever either of them changes.
 */
package com.callalin.core.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXPPendingAuthRequestCredentialEvent;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.session.model.NXToyUserInfo;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.auth.NXPUpdatedUser;
import com.callalin.platform.auth.NXPUserUpdateEvent;
import com.callalin.platform.auth.model.NXPPendingAuthenticationInfo;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the two platform callback interfaces, so the platform pushes user, token and
 * credential changes into this singleton rather than the singleton polling for them.
 */
public class NXToySessionManager implements NXPUserUpdateEvent, NXPPendingAuthRequestCredentialEvent {

    private static final String KEY_SESSION = "toy";
    private static final String KEY_SNS_STATUS = "snsStatus";
    private static final String KEY_SNS_USER_INFO = "snsUserinfo";
    /**
     * Key for a second, separate session used for auto sign-in; only onUpdateOtpUser writes it,
     * and getOtpUserSession reads it back on every call.
     */
    private static final String KEY_OTP_USER_SESSION = "toyOtpUserSession";
    private static volatile NXToySessionManager instance = null;
    /**
     * Clears the singleton reference when the platform runs this finalizer, so the next
     * getInstance builds a new manager whose preferences stay null until initialize is called
     * again.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };
    private SharedPreferences preference;


    /**
     * Service id of application
     */
    private String serviceId;

    /**
     * Used for authentication of platform's service API
     */
    @Nullable
    private NXPAuthRequestCredential authRequestCredential = null;

    /**
     * Guards currentSession and authRequestCredential in getSession, the credential accessors and
     * the update callbacks; the SNS flag and SNS user info accessors do not take it.
     */
    private final Object sessionLock = new Object();

    private NXToySession currentSession;

    private HashMap<String, Boolean> snsEnableMap;

    private NXToyUserInfo snsUserinfo;

    private NXPPendingAuthenticationInfo pendingAuthenticationInfo;

    private NXPProviderAuthenticationInfo lastNexonSNAuthenticationInfo;

    private NXToySession lastSession;

    /**
     * CopyOnWriteArrayList lets dispatch iterate over a snapshot, so an observer may add or remove
     * observers inside onChange or onUpdate without a ConcurrentModificationException.
     */
    private List<NXPToySessionObserver> sessionObserverList = new CopyOnWriteArrayList<>();

    public static NXToySessionManager getInstance() {
        // Double-checked creation; the field is volatile, so no thread sees a half-built manager.
        if (null == instance) {
            synchronized (NXToySessionManager.class) {
                if (null == instance) {
                    instance = new NXToySessionManager();
                }
            }
        }
        return instance;
    }

    private NXToySessionManager() {
    }

    private SharedPreferences.Editor getEditor() {
        return preference.edit();
    }


    /**
     * @brief 이전에 저장된 세션(NXToySession) 정보를 불러온다.
     * @param context
     */
    public void initialize(Context context) {
        // All four keys live in this one MODE_PRIVATE preferences file, readable only by the app.
        preference = context.getSharedPreferences("NPSNSPref", Context.MODE_PRIVATE);
        ToyLog.d("Load preference. preference : " + preference);

        serviceId = NXPApplicationConfigManager.getInstance().getServiceId();
        ToyLog.d("Set service id. serviceId : " + serviceId);

        // Loading under sessionLock makes the newly loaded currentSession visible to other threads
        // that read it through getSession.
        synchronized (sessionLock) {
            loadSession();
        }
    }


    /**
     * @brief 현재 설정된 세션정보를 NXToySession 형태로 반환한다
     * @return NXToySession
     */
    public NXToySession getSession() {
        synchronized (sessionLock) {
            return currentSession;
        }
    }

    /**
     * @brief 현재 설정된 세션정보를 초기화한다
     */
    private void removeSession() {
        // Replaces each value with an empty object rather than null, so later reads such as
        // currentSession.getType() and getNpsn() in onUpdateUser keep working after a logout; each
        // key is written with its own synchronous commit.
        currentSession = new NXToySession();
        authRequestCredential = null;
        snsEnableMap.clear();
        snsUserinfo = new NXToyUserInfo();
        getEditor().putString(KEY_SESSION, NXJsonUtil.toJsonString(currentSession)).commit();
        getEditor().putString(KEY_SNS_STATUS, NXJsonUtil.toJsonString(snsEnableMap)).commit();
        getEditor().putString(KEY_SNS_USER_INFO, NXJsonUtil.toJsonString(snsUserinfo)).commit();
    }

    /**
     * @brief 마지막 저장된 세션정보를 로드 한다.
     */
    private void loadSession() {
        // A missing key falls back to "{}", an empty JSON object, so the first run after install
        // parses an object literal rather than a null string.
        currentSession = NXJsonUtil.fromObject(preference.getString(KEY_SESSION, "{}"), NXToySession.class);
        // The anonymous TypeToken subclass captures the full generic type HashMap<String,
        // Boolean>, which a plain class literal would erase, so Gson deserializes the values as
        // Boolean.
        Type stringMapType = new TypeToken<HashMap<String, Boolean>>() {
        }.getType();
        snsEnableMap = NXJsonUtil.fromObject(preference.getString(KEY_SNS_STATUS, "{}"), stringMapType);
        snsUserinfo = NXJsonUtil.fromObject(preference.getString(KEY_SNS_USER_INFO, "{}"), NXToyUserInfo.class);
    }


    /**
     * @return 저장된 auto signin 사용자 세션
     */
    @NonNull
    public NXToySession getOtpUserSession() {
        // Deserializes a new object from preferences on each call, so callers never share an
        // instance; when the key has been removed, the "{}" default applies.
        return NXJsonUtil.fromObject(preference.getString(KEY_OTP_USER_SESSION, "{}"), NXToySession.class);
    }

    public void setSnsEnable(int type, boolean isEnabled) {
        // Keys are the decimal string of the type, for example type 3 is stored under "3", and the
        // whole map is rewritten on each change.
        snsEnableMap.put(String.valueOf(type), isEnabled);
        getEditor().putString(KEY_SNS_STATUS, NXJsonUtil.toJsonString(snsEnableMap)).commit();
    }

    public boolean getSnsEnable(int type) {
        Boolean isEnable = snsEnableMap.get(String.valueOf(type));

        // A type that was never set reads as disabled.
        if (isEnable == null) {
            return false;
        } else {
            return isEnable.booleanValue();
        }
    }


    public NXToyUserInfo getSnsUserInfo() {
        return snsUserinfo;
    }

    public void setSnsUserInfo(NXToyUserInfo userInfo) {
        this.snsUserinfo = userInfo;
        getEditor().putString(KEY_SNS_USER_INFO, NXJsonUtil.toJsonString(snsUserinfo)).commit();
    }


    @Override
    public void onUpdatePendingAuthInfo(@Nullable NXPPendingAuthenticationInfo authInfo) {
        // Kept in memory only; unlike the session, this value is not persisted and is gone after a
        // process restart.
        this.pendingAuthenticationInfo = authInfo;
    }

    @Nullable
    public NXPPendingAuthenticationInfo getPendingAuthenticationInfo() {
        return pendingAuthenticationInfo;
    }

    public void updateLastNexonAuthenticationInfo(@Nullable NXPProviderAuthenticationInfo authInfo) {
        // Also memory-only, replaced wholesale on each call, including with null.
        this.lastNexonSNAuthenticationInfo = authInfo;
    }

    @Nullable
    public NXPProviderAuthenticationInfo getLastNexonAuthenticationInfo() {
        return lastNexonSNAuthenticationInfo;
    }


    public void addToySessionObserver(@NonNull NXPToySessionObserver sessionObserver) {
        // contains compares with equals, so registering the same observer twice is ignored and it
        // receives one callback per event.
        if (sessionObserverList.contains(sessionObserver)) {
            ToyLog.d("Already exist. observer:" + sessionObserver);
            return;
        }

        sessionObserverList.add(sessionObserver);
    }

    public void removeToySessionObserver(@NonNull NXPToySessionObserver sessionObserver) {
        sessionObserverList.remove(sessionObserver);
    }

    /**
     * session is null on logout, so observers must handle a null argument in onChange.
     */
    private void dispatchSessionChangeEvent(@Nullable NXToySession session) {
        for (NXPToySessionObserver sessionObserver : sessionObserverList) {
            sessionObserver.onChange(session);
        }
    }

    private void dispatchSessionUpdateEvent(@NonNull NXToySession session) {
        for (NXPToySessionObserver sessionObserver : sessionObserverList) {
            sessionObserver.onUpdate(session);
        }
    }


    @NonNull
    @Override
    public String toString() {
        Map<String, Object> fields = new LinkedHashMap<>();

        // The SNS flags go in first under their type keys, then the fixed fields; LinkedHashMap
        // keeps that insertion order in the JSON output.
        if (null != snsEnableMap) {
            for (String key : snsEnableMap.keySet()) {
                fields.put(key, snsEnableMap.get(key));
            }
        }

        fields.put("session", currentSession.toString());
        fields.put("serviceId", serviceId);
        fields.put("preference", preference.toString());
        fields.put("snsUserInfo", snsUserinfo.toMap());

        return NXJsonUtil.toJsonString(fields);
    }

    @NonNull
    public NXPAuthRequestCredential getAuthRequestCredential() {
        synchronized (sessionLock) {
            // Built on first use from the current npsn and token and then reused; onUpdateUser,
            // removeSession, onUpdateCredential and onDiscardCredential reset or replace it.
            if (null == authRequestCredential) {
                authRequestCredential = new NXPAuthRequestCredential(currentSession.getNpsn(), currentSession.getNptoken());
            }
            return authRequestCredential;
        }
    }

    private void clearAuthRequestCredential() {
        synchronized (sessionLock) {
            authRequestCredential = null;
        }
    }

    @Override
    public void onUpdateToken(@NonNull String newToken) {
        // A token-only update goes through the general merge. With npsn null, the session is not
        // replaced, so observers get onUpdate and the credential is invalidated.
        NXPUpdatedUser updatedUser = new NXPUpdatedUser.Builder()
                .setNpToken(newToken)
                .build();

        onUpdateUser(updatedUser);
    }

    @Override
    public void onUpdateUser(@Nullable NXPUpdatedUser updatedUser) {
        synchronized (sessionLock) {

            // A null user means logout. The login type is read before removeSession blanks the
            // session, so onChange(null) fires only if someone was logged in, and a repeated
            // logout stays silent.
            if (null == updatedUser) {
                int currentLoginType = currentSession.getType();
                removeSession();
                // user not enabled auto signin
                onUpdateOtpUser(null);
                if (currentLoginType != NXToyLoginType.LoginTypeNotLogined.getValue()) {
                    dispatchSessionChangeEvent(null);
                }
                return;
            }


            long currentNpsn = currentSession.getNpsn();
            Long newNpsn = updatedUser.getNpsn();

            boolean isSessionReplaced;
            // The Long is unboxed for the comparison. For example, current 100 and new 200 means
            // the session is replaced; new 100 or null means it is not.
            if (newNpsn != null && newNpsn != currentNpsn) {
                isSessionReplaced = true;
            } else {
                isSessionReplaced = false;
            }


            NXToySession updatedSession;

            // A replaced session starts blank, so none of the previous user's fields carry over.
            // Otherwise a copy is edited, which leaves currentSession untouched until the
            // assignment after persisting.
            if (isSessionReplaced) {
                updatedSession = new NXToySession();
            } else {
                updatedSession = currentSession.copy();
            }

            // Each field below is overwritten only when the update carries a non-null value, so a
            // partial update keeps every other field of the copied session.
            if (null != newNpsn) {
                updatedSession.setNpsn(newNpsn);
            }

            String newToken = updatedUser.getNpToken();
            if (null != newToken) {
                updatedSession.setNPToken(newToken);
            }

            String npaCode = updatedUser.getNpaCode();
            if (null != npaCode) {
                updatedSession.setNpaCode(npaCode);
            }

            String umKey = updatedUser.getUserMasterKey();
            if (null != umKey) {
                updatedSession.setUMKey(umKey);
            }

            Integer loginType = updatedUser.getLoginType();
            if (null != loginType) {
                updatedSession.setType(loginType);
            }


            List<NXToyTerm> loginTermsList = updatedUser.getLoginTermsList();
            if (null != loginTermsList) {
                updatedSession.setLoginTermsList(loginTermsList);
            }

            String mail = updatedUser.getEmail();
            if (null != mail) {
                updatedSession.setEmailId(mail);
            }

            String external = updatedUser.getExternalAuthId();
            if (null != external) {
                updatedSession.setExternalAuthId(external);
            }

            String externalToken = updatedUser.getExternalAuthToken();
            if (null != externalToken) {
                updatedSession.setExternalAuthToken(externalToken);
            }


            String gcId = updatedUser.getGcId();
            if (null != gcId) {
                // The same gcId is stored in both gcId and gpgId.
                updatedSession.setGcId(gcId);
                updatedSession.setGpgId(gcId);
            }

            String agcId = updatedUser.getAgcId();
            if (null != agcId) {
                updatedSession.setAgcId(agcId);
            }

            String userName = updatedUser.getName();
            if (null != userName) {
                updatedSession.setName(userName);
            }

            String displayName = updatedUser.getDisplayName();
            if (null != displayName) {
                updatedSession.setDisplayName(displayName);
            }

            String maskedMail = updatedUser.getMaskedEmail();
            if (null != maskedMail) {
                updatedSession.setMaskedEmailId(maskedMail);
            }


            Long nexonSn = updatedUser.getNexonSN();
            if (null != nexonSn) {
                updatedSession.setNexonSn(nexonSn);
            }


            Integer nexonLevel = updatedUser.getNexonAuthLevel();
            if (null != nexonLevel) {
                updatedSession.setNexonAuthLevel(nexonLevel);
            }

            String nexonAuthNickName = updatedUser.getNexonNickName();
            if (null != nexonAuthNickName) {
                updatedSession.setNexonNickName(nexonAuthNickName);
            }


            String sessionToken = updatedUser.getSessionToken();
            if (null != sessionToken) {
                updatedSession.setSessionToken(sessionToken);
            }

            if (newNpsn != null || newToken != null) {
                // credential 무효화
                authRequestCredential = null;
            }


            Long nextOtpMemberSn = null;

            // A stored auto sign-in session whose type is anything other than not-logged-in
            // carries its member SN forward.
            boolean isAutoLogined = getOtpUserSession().getType() != NXToyLoginType.LoginTypeNotLogined.getValue();
            if (isAutoLogined) {
                nextOtpMemberSn = getOtpUserSession().getMemberSNForAutoSignIn();
            }

            if (isSessionReplaced) {
                // On replacement, the new user's member SN wins even when it is null, which sends
                // the update down the non-auto-sign-in branch.
                nextOtpMemberSn = updatedUser.getMemberSNForAuthSignIn();
            }


            // With an auto sign-in member SN the update is saved as the auto sign-in session and
            // the persisted session, credential, SNS map and SNS user info are reset; otherwise
            // the auto sign-in entry is cleared and updatedSession is persisted.
            if (nextOtpMemberSn != null) {
                // 비연동 계정에 대한 auto signin 정보 업데이트
                onUpdateOtpUser(updatedUser);
                removeSession();
            } else {
                onUpdateOtpUser(null);
                getEditor().putString(KEY_SESSION, NXJsonUtil.toJsonString(updatedSession)).commit();
            }

            // currentSession takes the merged data in both branches, so after the auto sign-in
            // branch the in-memory session holds the update while the persisted session is the
            // blank one.
            currentSession = updatedSession;

            // Observers run while sessionLock is held; because synchronized is reentrant, they may
            // call getSession on the same thread.
            if (isSessionReplaced) {
                dispatchSessionChangeEvent(currentSession);
            } else {
                dispatchSessionUpdateEvent(currentSession);
            }
        }
    }

    @Override
    public void onUpdateCredential(@NonNull NXPAuthRequestCredential credential) {
        synchronized (sessionLock) {
            // A credential supplied by the platform replaces the lazily built one until the next
            // reset.
            this.authRequestCredential = credential;
        }
    }

    @Override
    public void onDiscardCredential() {
        clearAuthRequestCredential();
    }

    private void onUpdateOtpUser(@Nullable NXPUpdatedUser updatedUser) {
        synchronized (sessionLock) {
            if (updatedUser == null) {
                // Passing null to putString removes the key, so the next getOtpUserSession falls
                // back to "{}".
                getEditor().putString(KEY_OTP_USER_SESSION, null).commit();
                return;
            }


            // Merges into the stored auto sign-in session: only the login type and member SN
            // change, and all other stored fields are kept.
            NXToySession toySession = getOtpUserSession();
            NXToySession updatedSession = toySession.copy();

            Integer loginType = updatedUser.getLoginType();
            if (null != loginType) {
                updatedSession.setType(loginType);
            }

            Long memberSn = updatedUser.getMemberSNForAuthSignIn();
            if (null != memberSn) {
                updatedSession.setMemberSNForAutoSignIn(memberSn);
            }
            getEditor().putString(KEY_OTP_USER_SESSION, NXJsonUtil.toJsonString(updatedSession)).commit();
        }
    }
}
