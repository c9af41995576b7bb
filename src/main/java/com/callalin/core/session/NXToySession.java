/*
 * Holds every field of a signed-in user as a mutable bean. copy produces a separate instance, so a
 * caller can change one session without touching the other. toString writes the fields with gson
 * using their own names as keys, so renaming a field changes its key in that JSON. type stores the
 * NXToyLoginType number rather than the enum.
 */
package com.callalin.core.session;

import androidx.annotation.NonNull;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXJsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the SDK keeps it; stored as JSON by NXToySessionManager. A new session
 * is not signed in.
 */
public class NXToySession {
    private long npsn;
    private String nptoken;
    private String npaCode;
    private String umKey;
    /**
     * The number is 0. Reading it through convertIntLoginTypeToEnumLoginType turns any unknown
     * number into LoginTypeNotLogined as well.
     */
    private int type = NXToyLoginType.LoginTypeNotLogined.getValue();
    private List<NXToyTerm> loginTermsList;
    private String emailId;
    private String externalAuthId;
    private String externalAuthToken;
    private String gcId;
    private String gpgId;
    private String agcId;
    private String name;
    private String displayName;
    private String maskedEmailId;
    private long nexonSn;
    private int nexonAuthLevel;
    private String nexonNickName;
    private String sessionToken;
    /**
     * A boxed Long, so null means no member is set. gson leaves a null field out of toString's
     * JSON, while the primitive fields always appear, as 0 when unset.
     */
    private Long memberSNForAutoSignIn;

    public NXToySession() {
    }

    /**
     * A field-by-field copy; the terms list is a new list of the same terms.
     */
    public NXToySession copy() {
        NXToySession session = new NXToySession();
        session.npsn = npsn;
        session.nptoken = nptoken;
        session.npaCode = npaCode;
        session.umKey = umKey;
        session.type = type;
        // The copy gets its own list, so adding or removing terms on one side does not affect the
        // other. The NXToyTerm objects themselves are shared, so changing a term's isAgree through
        // the copy also changes the original.
        session.loginTermsList = loginTermsList == null ? null : new ArrayList<>(loginTermsList);
        session.emailId = emailId;
        session.externalAuthId = externalAuthId;
        session.externalAuthToken = externalAuthToken;
        session.gcId = gcId;
        session.gpgId = gpgId;
        session.agcId = agcId;
        session.name = name;
        session.displayName = displayName;
        session.maskedEmailId = maskedEmailId;
        session.nexonSn = nexonSn;
        session.nexonAuthLevel = nexonAuthLevel;
        session.nexonNickName = nexonNickName;
        session.sessionToken = sessionToken;
        session.memberSNForAutoSignIn = memberSNForAutoSignIn;
        return session;
    }

    public long getNpsn() {
        return npsn;
    }

    public void setNpsn(long npsn) {
        this.npsn = npsn;
    }

    public String getNptoken() {
        return nptoken;
    }

    /**
     * The setter is spelled setNPToken while the getter is getNptoken; both use the nptoken field.
     */
    public void setNPToken(String nptoken) {
        this.nptoken = nptoken;
    }

    public void setNpaCode(String npaCode) {
        this.npaCode = npaCode;
    }

    public void setUMKey(String umKey) {
        this.umKey = umKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLoginTermsList(List<NXToyTerm> loginTermsList) {
        this.loginTermsList = loginTermsList;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setExternalAuthId(String externalAuthId) {
        this.externalAuthId = externalAuthId;
    }

    public void setExternalAuthToken(String externalAuthToken) {
        this.externalAuthToken = externalAuthToken;
    }

    public String getGcId() {
        return gcId;
    }

    public void setGcId(String gcId) {
        this.gcId = gcId;
    }

    public void setGpgId(String gpgId) {
        this.gpgId = gpgId;
    }

    public void setAgcId(String agcId) {
        this.agcId = agcId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMaskedEmailId(String maskedEmailId) {
        this.maskedEmailId = maskedEmailId;
    }

    public void setNexonSn(long nexonSn) {
        this.nexonSn = nexonSn;
    }

    public void setNexonAuthLevel(int nexonAuthLevel) {
        this.nexonAuthLevel = nexonAuthLevel;
    }

    public void setNexonNickName(String nexonNickName) {
        this.nexonNickName = nexonNickName;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public Long getMemberSNForAutoSignIn() {
        return memberSNForAutoSignIn;
    }

    public void setMemberSNForAutoSignIn(Long memberSNForAutoSignIn) {
        this.memberSNForAutoSignIn = memberSNForAutoSignIn;
    }

    @NonNull
    @Override
    public String toString() {
        // gson writes every non-null field, nptoken and sessionToken included, so this text
        // carries the user's tokens.
        return NXJsonUtil.toJsonString(this);
    }
}
