package com.callalin.platform.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * The fields of the signed-in user that changed; a field left null is unchanged.
 */
public class NXPUpdatedUser {
    @Nullable
    private Long npsn;
    @Nullable
    private String npToken;
    @Nullable
    private String npaCode;
    @Nullable
    private String userMasterKey;
    @Nullable
    private Integer loginType;
    @Nullable
    private List<NXToyTerm> loginTermsList;
    @Nullable
    private String email;
    @Nullable
    private String externalAuthId;
    @Nullable
    private String externalAuthToken;
    @Nullable
    private String gcId;
    @Nullable
    private String agcId;
    @Nullable
    private String name;
    @Nullable
    private String displayName;
    @Nullable
    private String maskedEmail;
    @Nullable
    private Long nexonSN;
    @Nullable
    private Integer nexonAuthLevel;
    @Nullable
    private String nexonNickName;
    @Nullable
    private String sessionToken;
    @Nullable
    private Long memberSNForAuthSignIn;

    private NXPUpdatedUser() {
    }

    @Nullable
    public Long getNpsn() {
        return npsn;
    }

    @Nullable
    public String getNpToken() {
        return npToken;
    }

    @Nullable
    public String getNpaCode() {
        return npaCode;
    }

    @Nullable
    public String getUserMasterKey() {
        return userMasterKey;
    }

    @Nullable
    public Integer getLoginType() {
        return loginType;
    }

    @Nullable
    public List<NXToyTerm> getLoginTermsList() {
        return loginTermsList;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getExternalAuthId() {
        return externalAuthId;
    }

    @Nullable
    public String getExternalAuthToken() {
        return externalAuthToken;
    }

    @Nullable
    public String getGcId() {
        return gcId;
    }

    @Nullable
    public String getAgcId() {
        return agcId;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getMaskedEmail() {
        return maskedEmail;
    }

    @Nullable
    public Long getNexonSN() {
        return nexonSN;
    }

    @Nullable
    public Integer getNexonAuthLevel() {
        return nexonAuthLevel;
    }

    @Nullable
    public String getNexonNickName() {
        return nexonNickName;
    }

    @Nullable
    public String getSessionToken() {
        return sessionToken;
    }

    @Nullable
    public Long getMemberSNForAuthSignIn() {
        return memberSNForAuthSignIn;
    }

    public static class Builder {
        private final NXPUpdatedUser user = new NXPUpdatedUser();

        @NonNull
        public Builder setNpsn(long npsn) {
            user.npsn = npsn;
            return this;
        }

        @NonNull
        public Builder setNpToken(@Nullable String npToken) {
            user.npToken = npToken;
            return this;
        }

        @NonNull
        public Builder setLoginType(int loginType) {
            user.loginType = loginType;
            return this;
        }

        @NonNull
        public NXPUpdatedUser build() {
            return user;
        }
    }
}
