/*
 * Checks that the session manager reports user and token updates to an observer, and that the
 * signed-in user, token and login type are kept across a simulated restart. Each test starts from
 * a released SDK and calls onUpdateUser and onUpdateToken as the platform would. It compares the
 * observer's recorded events in order, then restarts and reads getSession back. JUnit builds a
 * fresh instance for each test, so the events list only ever holds the current test's calls.
 */
package com.callalin.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.maplem.module.MapleUnityActivity;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.auth.NXPUpdatedUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The game starts the SDK, the session manager keeps the signed-in user across restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class NXToySessionManagerTest {
    /**
     * Each entry is change:<npsn> or update:<token>; a null session on change is recorded as
     * change:null.
     */
    private final List<String> events = new ArrayList<>();
    private final NXPToySessionObserver observer = new NXPToySessionObserver() {
        @Override
        public void onChange(NXToySession session) {
            events.add("change:" + (session == null ? null : session.getNpsn()));
        }

        @Override
        public void onUpdate(NXToySession session) {
            events.add("update:" + session.getNptoken());
        }
    };

    @Before
    public void releaseSdk() {
        // Releasing before each test keeps the previous test's manager and observers out of this
        // one.
        NXPFinalizer.finalizeAll();
    }

    /** Releases the SDK and starts the game again, as a new process would. */
    private NXToySessionManager restartGame() {
        // Finalizing before launching the activity mirrors a new process, so the session read
        // afterwards is expected to come only from what was stored.
        NXPFinalizer.finalizeAll();
        Robolectric.setupActivity(MapleUnityActivity.class);
        NXToySessionManager manager = NXToySessionManager.getInstance();
        // The observer is added again after each restart, and events from the earlier manager stay
        // in the list.
        manager.addToySessionObserver(observer);
        return manager;
    }

    private static NXPUpdatedUser guest(long npsn, String token) {
        return new NXPUpdatedUser.Builder().setNpsn(npsn).setNpToken(token)
                .setLoginType(NXToyLoginType.LoginTypeGuest.getValue()).build();
    }

    @Test
    public void signedInUserAndRefreshedTokenSurviveRestart() {
        NXToySessionManager manager = restartGame();
        manager.onUpdateUser(guest(123, "t1"));
        // onUpdateUser reports change with the npsn and onUpdateToken reports update with the new
        // token, so t1 never appears among the events.
        manager.onUpdateToken("t2");
        assertEquals("[change:123, update:t2]", events.toString());

        NXToySession session = restartGame().getSession();
        assertEquals(123, session.getNpsn());
        assertEquals("t2", session.getNptoken());
        assertEquals(NXToyLoginType.LoginTypeGuest.getValue(), session.getType());
    }

    @Test
    public void signOutClearsSessionAndIsToldOnlyWhenSignedIn() {
        NXToySessionManager manager = restartGame();
        manager.onUpdateUser(guest(123, "t1"));
        manager.onUpdateUser(null);
        // This second sign-out must add no event: only leaving a signed-in state is reported.
        manager.onUpdateUser(null);
        assertEquals("[change:123, change:null]", events.toString());

        NXToySession session = restartGame().getSession();
        assertEquals(0, session.getNpsn());
        assertNull(session.getNptoken());
        assertEquals(NXToyLoginType.LoginTypeNotLogined.getValue(), session.getType());
    }

    @Test
    public void anotherUserStartsFromEmptySession() {
        NXToySessionManager manager = restartGame();
        manager.onUpdateUser(guest(123, "t1"));
        // User 456 is built with no token or login type. After the restart the session is expected
        // to hold npsn 456 with a null token and the not-logged-in type, and nothing carried over
        // from user 123.
        manager.onUpdateUser(new NXPUpdatedUser.Builder().setNpsn(456).build());
        assertEquals("[change:123, change:456]", events.toString());

        NXToySession session = restartGame().getSession();
        assertEquals(456, session.getNpsn());
        assertNull(session.getNptoken());
        assertEquals(NXToyLoginType.LoginTypeNotLogined.getValue(), session.getType());
    }
}
