package com.callalin.core.requestpostman.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.platform.auth.model.NXPPendingAuthenticationInfo;

/**
 * Told when a sign-in is left pending and when the credential for authenticated requests changes.
 */
public interface NXPPendingAuthRequestCredentialEvent {
    /**
     * Per the annotations, authInfo may be null, while onUpdateCredential's credential may not.
     */
    void onUpdatePendingAuthInfo(@Nullable NXPPendingAuthenticationInfo authInfo);

    void onUpdateCredential(@NonNull NXPAuthRequestCredential credential);

    void onDiscardCredential();
}
