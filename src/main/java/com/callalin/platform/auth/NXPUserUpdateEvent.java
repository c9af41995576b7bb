package com.callalin.platform.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Told when the signed-in user changes: a new token, an updated user, or null for sign-out.
 */
public interface NXPUserUpdateEvent {
    void onUpdateToken(@NonNull String newToken);

    /**
     * Null means sign-out. Otherwise, only the non-null fields changed.
     */
    void onUpdateUser(@Nullable NXPUpdatedUser updatedUser);
}
