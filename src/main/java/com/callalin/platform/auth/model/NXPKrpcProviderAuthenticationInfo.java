/*
 * Bundles an optional inner provider authentication info with a mandatory security token and an
 * optional member serial number. The identity getters and clearPasswordChars forward to the inner
 * object, returning null or doing nothing when it is absent. The superclass is built with an empty
 * id and empty password, so the overridden getters never read those base fields. Only the login
 * type is really taken from the base.
 */
package com.callalin.platform.auth.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NXPKrpcProviderAuthenticationInfo extends NXPProviderAuthenticationInfo {
    @Nullable
    private NXPProviderAuthenticationInfo authenticationInfo;
    @NonNull
    private String securityToken;
    @Nullable
    private Long memberSNForAuthSignIn;

    public NXPKrpcProviderAuthenticationInfo(int loginType,
                                             @Nullable NXPProviderAuthenticationInfo authenticationInfo,
                                             @NonNull String securityToken,
                                             @Nullable Long memberSNForAuthSignIn){
        // The base gets an empty id and password as placeholders, because the overridden getters
        // below read from authenticationInfo instead.
        super(loginType, "", "".toCharArray());
        this.authenticationInfo = authenticationInfo;
        this.securityToken = securityToken;
        this.memberSNForAuthSignIn = memberSNForAuthSignIn;
    }


    @Nullable
    @Override
    public String getId() {
        return authenticationInfo == null ? null : authenticationInfo.getId();
    }

    @Nullable
    @Override
    public char[] getPasswordChars() {
        // The base getExternalAuthToken calls this method, so for this subclass it yields the
        // inner object's password, or null when there is no inner object.
        return authenticationInfo == null ? null : authenticationInfo.getPasswordChars();
    }

    @Nullable
    @Override
    public String getEmail() {
        return authenticationInfo == null ? null : authenticationInfo.getEmail();
    }

    @Nullable
    @Override
    public String getFbBizToken() {
        return authenticationInfo == null ? null : authenticationInfo.getFbBizToken();
    }

    @Override
    public void clearPasswordChars() {
        // Without an inner object there is nothing to clear, and the placeholder array in the base
        // stays untouched.
        if (authenticationInfo != null) {
            authenticationInfo.clearPasswordChars();
        }
    }

    @Nullable
    @Override
    public String getGcid() {
        return authenticationInfo == null ? null : authenticationInfo.getGcid();
    }

    @Nullable
    @Override
    public String getName() {
        return authenticationInfo == null ? null : authenticationInfo.getName();
    }

    @Nullable
    public Long getMemberSNForAutoSignIn() {
        // This is null when the caller passed no serial number.
        return memberSNForAuthSignIn;
    }

    @NonNull
    public String getSecurityToken() {
        return securityToken;
    }
}
