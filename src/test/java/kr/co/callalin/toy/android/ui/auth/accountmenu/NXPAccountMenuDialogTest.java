/*
 * Tests the account menu dialog under Robolectric against a local AccountServer. Each test starts
 * the server, puts its URL in the request postman's property, resets SDK state and sets up the
 * game activity. Most tests sign in a guest, then open the menu offering guest, Google and
 * Facebook; it is shown through NPDialogActivityManager and hosted in an NPDialogActivity built
 * from the intent the game started. The menu's results go into the shared results list. changeTo
 * picks a membership by its tag and answers the ProviderSignInActivity that the host started.
 * Assertions check the session's type and npsn, the reported codes, alerts, toasts and whether the
 * host finishes.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.accountserver.AccountServer;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.maplem.module.MapleUnityActivity;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;
import com.callalin.providersignin.ProviderSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.callalin.npaccount.auth.NXToyAuthManager;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.toy.android.ui.NPDialogActivity;
import kr.co.callalin.toy.android.ui.NPDialogActivityManager;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/** The account menu as the game opens it, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NXPAccountMenuDialogTest {
    private static final int GUEST = 9999, FACEBOOK = 101, GOOGLE = 103;

    private AccountServer server;
    private MapleUnityActivity game;
    private NXPAccountMenuDialog menu;
    private NPDialogActivity host;
    /**
     * Kept so recreatedMenuShowsAgainAndCloses can recreate the host.
     */
    private ActivityController<NPDialogActivity> hostController;
    private final List<NXToyResult> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = AccountServer.start();
        System.setProperty(NXToyRequestPostman.SERVER_URL_PROPERTY, server.getUrl());
        NXPFinalizer.finalizeAll();
        game = Robolectric.setupActivity(MapleUnityActivity.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void signInAsGuest() throws Exception {
        // The result only marks that login finished; it is cleared so the menu's first result
        // lands at index 0.
        NXToyAuthManager.getInstance().changeAccount(game, GUEST, results::add);
        waitFor(() -> !results.isEmpty());
        results.clear();
    }

    private void openMenu() throws Exception {
        // Offers guest, Google and Facebook in that order; the result listener is handed over at
        // construction.
        menu = NXPAccountMenuDialog.newInstance(game, new ArrayList<>(Arrays.asList(GUEST, GOOGLE, FACEBOOK)), results::add);
        NPDialogActivityManager.getInstance().showDialog(game, menu, NXPAccountMenuDialog.TAG);
        hostController = Robolectric.buildActivity(NPDialogActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        host = hostController.get();
        // Done when a result came early or the close button exists, meaning the user info answered
        // and the menu was laid out.
        waitFor(() -> !results.isEmpty() || view(R.id.closeBtn) != null);
    }

    private View view(int id) {
        return menu.getDialog().findViewById(id);
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a membership in the change state and signs in at the provider's screen. */
    private void changeTo(int loginType, String account) {
        // Icons carry their login type as tag. The click makes the host, not the game, start the
        // provider sign-in for result.
        click(menu.getDialog().getWindow().getDecorView().findViewWithTag(loginType));
        ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
        ProviderSignInActivity provider = Robolectric.buildActivity(ProviderSignInActivity.class, signIn.intent).setup().get();
        provider.accountInput.setText(account);
        click(provider.signInButton);
        shadowOf(host).receiveResult(signIn.intent, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
    }

    /**
     * Null unless the latest dialog is an NXPAlertDialog that is still showing, so a dismissed
     * dialog or one of another kind does not count.
     */
    private static Dialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof NXPAlertDialog && dialog.isShowing() ? dialog : null;
    }

    private static String alertText() {
        // Expects an alert to be showing; with none, latestAlert returns null and this call fails.
        return ((TextView) latestAlert().findViewById(R.id.nxp_alert_message)).getText().toString();
    }

    @Test
    public void changeAccountSignsInAndCloses() throws Exception {
        signInAsGuest();
        long guest = NXToySessionManager.getInstance().getSession().getNpsn();
        openMenu();
        // The change-account state lists the memberships to pick from.
        click(view(R.id.account_menu_change_account_btn));
        changeTo(GOOGLE, "alice");
        waitFor(() -> !results.isEmpty());

        NXToyLoginResult result = (NXToyLoginResult) results.get(0);
        assertEquals(0, result.errorCode);
        NXToySession session = NXToySessionManager.getInstance().getSession();
        assertEquals(GOOGLE, session.getType());
        assertEquals(result.result.npsn, session.getNpsn());
        // The session now has a new npsn for the Google account, not the guest's.
        assertNotEquals(guest, session.getNpsn());
        assertTrue(host.isFinishing());
    }

    @Test
    public void linkWithCodeMovesTheOtherUserHere() throws Exception {
        long bob = server.createUser(FACEBOOK, "bob");
        // A code issued for bob. Entering it in the menu makes bob's npsn this device's session.
        String code = server.issueLinkCode(bob);
        signInAsGuest();
        openMenu();
        click(view(R.id.account_menu_link_other_device_btn));
        click(view(R.id.account_menu_receive_link_other_device_btn));
        EditText input = (EditText) view(R.id.account_menu_link_other_device_code_input);
        TextView error = (TextView) view(R.id.account_menu_link_other_device_error_desc);

        // A code the server did not issue shows the inline error text instead of an alert.
        input.setText("NOSUCH99");
        click(view(R.id.account_menu_link_other_device_code_btn));
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The code is not valid.", error.getText().toString());

        input.setText(code);
        click(view(R.id.account_menu_link_other_device_code_btn));
        // A valid code first asks for confirmation in an alert; the result comes only after the
        // positive button.
        waitFor(() -> latestAlert() != null);
        click(latestAlert().findViewById(R.id.nxp_alert_positive_btn));
        waitFor(() -> !results.isEmpty());

        assertEquals(0, results.get(0).errorCode);
        assertEquals(bob, NXToySessionManager.getInstance().getSession().getNpsn());
        // After linking, the session type is 110 and not bob's Facebook type.
        assertEquals(110, NXToySessionManager.getInstance().getSession().getType());
        assertTrue(host.isFinishing());
    }

    @Test
    public void backStepsBackAndCloseReportsCancel() throws Exception {
        signInAsGuest();
        openMenu();
        click(view(R.id.account_menu_link_other_device_btn));
        // Back from the link state and the back button from the change state return to the main
        // state without reporting. Only close reports, and just once.
        menu.getDialog().onBackPressed();
        click(view(R.id.account_menu_change_account_btn));
        click(view(R.id.backBtn));
        click(view(R.id.closeBtn));

        assertEquals(1, results.size());
        assertEquals(10001, results.get(0).errorCode);
        assertEquals("Cancel", results.get(0).errorText);
        assertEquals(401, results.get(0).requestTag);
        assertTrue(host.isFinishing());
    }

    @Test
    public void recreatedMenuShowsAgainAndCloses() throws Exception {
        signInAsGuest();
        openMenu();
        // Recreation builds a new host; the restored menu fragment is found there by tag and must
        // lay itself out again.
        hostController.recreate();
        menu = (NXPAccountMenuDialog) hostController.get().getFragmentManager().findFragmentByTag(NXPAccountMenuDialog.TAG);
        waitFor(() -> view(R.id.closeBtn) != null);
        click(view(R.id.closeBtn));
        // Close removes the fragment from its host.
        assertFalse(menu.isAdded());
    }

    @Test
    public void menuLeftBeforeTheUserInfoAnswers() throws Exception {
        signInAsGuest();
        menu = NXPAccountMenuDialog.newInstance(game, new ArrayList<>(Arrays.asList(GUEST)), results::add);
        synchronized (server) {   // the server answers only once the menu's host is gone
            NPDialogActivityManager.getInstance().showDialog(game, menu, NXPAccountMenuDialog.TAG);
            Robolectric.buildActivity(NPDialogActivity.class, shadowOf(game).getNextStartedActivity()).setup().pause().stop().destroy();
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits until the late user-info answer has been posted to the main looper or 10 seconds
        // pass, then runs it and checks that no result was reported.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void failedUserInfoReportsAndCloses() throws Exception {
        openMenu();   // nobody signed in: the server refuses the user info

        // Read without waiting, because openMenu already waited until a result came.
        assertEquals(4002, results.get(0).errorCode);
        assertEquals(401, results.get(0).requestTag);
        // Idles once more before checking that the host is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void banAndChannelingStayInTheMenu() throws Exception {
        server.ban(server.createUser(GOOGLE, "mallory"), "win rate 100%!");
        server.requireChanneling(FACEBOOK, "carol", "Agree at the partner site", "http://127.0.0.1/agree");
        signInAsGuest();
        openMenu();
        click(view(R.id.account_menu_change_account_btn));

        changeTo(GOOGLE, "mallory");
        // A ban shows as a toast with its reason and code, and the menu stays open.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This account is banned: win rate 100%!(1303)", ShadowToast.getTextOfLatestToast());

        changeTo(FACEBOOK, "carol");
        waitFor(() -> latestAlert() != null);
        // Channeling here shows an alert with the code; no result is reported and the guest
        // session stays.
        assertEquals("channeling agreement needed (2091)", alertText());
        assertTrue(results.isEmpty());
        assertEquals(GUEST, NXToySessionManager.getInstance().getSession().getType());
    }

    @Test
    public void pendingAuthRetriesAndExistingAccountAsksFirst() throws Exception {
        // dave's Google sign-in is set to require auth; the change still reports 0 and leaves a
        // Google session.
        server.requireAuth(GOOGLE, "dave");
        long erin = server.createUser(FACEBOOK, "erin");
        signInAsGuest();
        openMenu();
        click(view(R.id.account_menu_change_account_btn));

        changeTo(GOOGLE, "dave");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0).errorCode);
        assertEquals(GOOGLE, NXToySessionManager.getInstance().getSession().getType());

        results.clear();
        // A second menu, opened from the Google session, changes to erin's existing Facebook
        // account.
        openMenu();
        click(view(R.id.account_menu_change_account_btn));
        changeTo(FACEBOOK, "erin");
        waitFor(() -> latestAlert() != null);
        assertEquals("You are now signed in to your existing account.", alertText());
        assertTrue(results.isEmpty());
        // Only confirming the alert reports the result, with loginResultType 2 and erin's npsn in
        // the session.
        click(latestAlert().findViewById(R.id.nxp_alert_positive_btn));
        assertEquals(2, ((NXToyLoginResult) results.get(0)).result.loginResultType);
        assertEquals(erin, NXToySessionManager.getInstance().getSession().getNpsn());
    }
}
