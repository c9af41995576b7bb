/*
 * Drives the account flow end to end against a local AccountServer, with every listener feeding
 * one shared results list. report consumes that list oldest-first, so each step is expected to add
 * one result. Robolectric records started activities without launching them. For that reason
 * openMenu and the sign-in step build each activity by hand from the recorded intent, and feed the
 * sign-in result back to the host. click and waitFor run the main looper so that posted work and
 * asynchronous replies are handled before the next step.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.callalin.accountserver.AccountServer;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.maplem.module.MapleUnityActivity;
import com.callalin.npaccount.R;
import com.callalin.providersignin.ProviderSignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.callalin.npaccount.auth.NXToyAuthManager;
import kr.co.callalin.toy.android.ui.NPDialogActivity;
import kr.co.callalin.toy.android.ui.NPDialogActivityManager;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;

/**
 * The account SDK's start: the account server stand-in runs, the game (MapleUnityActivity) signs
 * in as a guest and opens the account menu three times; a user changes to a Google account, links
 * the account another device shows a code for, and closes the menu. What the menu's listener got
 * and the session after each is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountExample {
    /**
     * Results in arrival order. report removes the head, so a step that delivered two results
     * would make the next report print the older one.
     */
    private final List<NXToyResult> results = new ArrayList<>();
    private MapleUnityActivity game;
    /**
     * menu and host are replaced by every openMenu call; view() and report always read the most
     * recent ones.
     */
    private NXPAccountMenuDialog menu;
    private NPDialogActivity host;

    @Test
    public void run() throws Exception {
        AccountServer server = AccountServer.start();
        // Points the request postman at the local server's URL through a system property, set
        // before the game activity exists.
        System.setProperty(NXToyRequestPostman.SERVER_URL_PROPERTY, server.getUrl());
        System.out.println("Account server stand-in at " + server.getUrl());
        try {
            game = Robolectric.setupActivity(MapleUnityActivity.class);
            // The guest sign-in's result lands in results and is the first thing report prints;
            // 9999 is the same value later passed first in the menu's list.
            NXToyAuthManager.getInstance().changeAccount(game, 9999, results::add);
            report("Guest sign-in");

            openMenu();
            click(view(R.id.account_menu_change_account_btn));
            // Picks the option tagged 103 on the change-account screen, one of the values handed
            // to the menu in openMenu.
            click(menu.getDialog().getWindow().getDecorView().findViewWithTag(103));
            // The host asked for a sign-in activity for result. Robolectric only records it, so
            // the test builds ProviderSignInActivity from that intent, signs in, and hands its
            // result code and intent back with receiveResult.
            ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
            ProviderSignInActivity provider = Robolectric.buildActivity(ProviderSignInActivity.class, signIn.intent).setup().get();
            provider.accountInput.setText("alice@example.org");
            click(provider.signInButton);
            shadowOf(host).receiveResult(signIn.intent, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
            report("Menu: change account to Google");

            // createUser and issueLinkCode set up a second user whose code the menu then enters,
            // as if read off another device.
            long bob = server.createUser(101, "bob");
            String code = server.issueLinkCode(bob);
            System.out.println("Other device's user " + bob + " shows link code " + code);
            openMenu();
            click(view(R.id.account_menu_link_other_device_btn));
            click(view(R.id.account_menu_receive_link_other_device_btn));
            ((EditText) view(R.id.account_menu_link_other_device_code_input)).setText(code);
            click(view(R.id.account_menu_link_other_device_code_btn));
            // The link reply arrives asynchronously and ends in an alert, so this polls until the
            // newest dialog is showing and has the positive button before clicking it.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.nxp_alert_positive_btn) != null);
            click(ShadowDialog.getLatestDialog().findViewById(R.id.nxp_alert_positive_btn));
            report("Menu: link other device");

            openMenu();
            click(view(R.id.closeBtn));
            report("Menu: close");
        } finally {
            server.stop();
        }
    }

    private void openMenu() throws Exception {
        // Passes a fresh ArrayList copy, so the menu never gets the fixed-size list from
        // Arrays.asList.
        menu = NXPAccountMenuDialog.newInstance(game, new ArrayList<>(Arrays.asList(9999, 103, 101)), results::add);
        NPDialogActivityManager.getInstance().showDialog(game, menu, NXPAccountMenuDialog.TAG);
        // showDialog only starts the host activity; building it from the recorded intent is what
        // creates the menu's dialog.
        host = Robolectric.buildActivity(NPDialogActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Returns once the menu is laid out (its close button exists) or once a result has already
        // arrived, whichever happens first.
        waitFor(() -> !results.isEmpty() || view(R.id.closeBtn) != null);
    }

    private View view(int id) {
        // Looks up views in the current menu's dialog, so it only works after openMenu.
        return menu.getDialog().findViewById(id);
    }

    private static void click(View view) {
        view.performClick();
        // Runs whatever the click posted to the main thread before the caller moves on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report(String step) throws Exception {
        // Blocks until a step's result exists, then prints and removes exactly one.
        waitFor(() -> !results.isEmpty());
        NXToySession session = NXToySessionManager.getInstance().getSession();
        System.out.println(step + " -> listener got " + results.remove(0));
        // host is null only for the guest sign-in report, which runs before any menu, so the
        // finishing part is left out there.
        System.out.println("  session: npsn=" + session.getNpsn() + " loginType=" + session.getType()
                + (host == null ? "" : " menu host finishing=" + host.isFinishing()));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of 10000 ms from now; a condition that never turns true throws after
        // about that long.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The 5 ms sleep lets background reply threads progress; the idle then runs any
            // callbacks they posted to the main looper.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
