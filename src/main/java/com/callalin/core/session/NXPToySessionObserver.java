package com.callalin.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hears session changes: onChange when another user signs in (null on sign-out), onUpdate when
 * the same user's session changes.
 */
public interface NXPToySessionObserver {
    /**
     * A null session means signed out, so check before using it.
     */
    void onChange(@Nullable NXToySession session);

    void onUpdate(@NonNull NXToySession session);
}
