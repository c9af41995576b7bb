package kr.co.callalin.android.sns;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives one page of a provider's friends; hasNext tells whether another page follows.
 */
public interface NPAuthFriendsListener {
    /**
     * desc and list may be null. hasNext false marks the last page.
     */
    void onResult(int resultCode, @Nullable String desc, boolean hasNext, @Nullable List<NPAuthUser> list);
}
