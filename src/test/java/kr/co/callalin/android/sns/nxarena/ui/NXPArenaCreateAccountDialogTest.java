/*
 * Tests the Arena sign-up dialog and its verification dialog against a local AccountServer, opened
 * through NPDialogActivityManager. Each test resets the SDK and starts the game first. open() then
 * builds the host from the recorded intent and records every listener call into three parallel
 * lists. Helpers fill fields, click after a one-second clock advance, and wait while running the
 * main looper. This covers local checks that send nothing, server refusals shown under a field or
 * in an alert, the wrong-code path, and the exact codes reported for back and close.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.accountserver.AccountServer;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.maplem.module.MapleUnityActivity;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.toy.android.ui.NPDialogActivity;
import kr.co.callalin.toy.android.ui.NPDialogActivityManager;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/** The Arena sign-up and e-mail verification, opened as the SDK opens its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NXPArenaCreateAccountDialogTest {
    /**
     * Tag the verification dialog is registered under in the host's fragment manager.
     */
    private static final String VERIFY_TAG = "NXPArenaVerificationCodeDialog";

    private AccountServer server;
    private MapleUnityActivity game;
    private NXPArenaCreateAccountDialog dialog;
    private NPDialogActivity host;
    /**
     * codes, messages and bundles get one entry each per listener call, at the same index, so
     * codes.size() counts the calls.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The server and its URL property are set before the SDK reset and game start, so the
        // fresh SDK talks to this server.
        server = AccountServer.start();
        System.setProperty(NXToyRequestPostman.SERVER_URL_PROPERTY, server.getUrl());
        NXPFinalizer.finalizeAll();
        game = Robolectric.setupActivity(MapleUnityActivity.class);
    }

    @After
    public void stop() {
        // Stops the server even when a test failed, so the next test can start its own.
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails with "timed out" once 10000 ms have passed without the condition turning true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void open() {
        dialog = NXPArenaCreateAccountDialog.newInstance(game);
        dialog.setResultListener((code, msg, bundle) -> {
            codes.add(code);
            messages.add(msg);
            bundles.add(bundle);
        });
        NPDialogActivityManager.getInstance().showDialog(game, dialog, NXPArenaCreateAccountDialog.TAG);
        // showDialog only records the host's start intent, so the host is built from it; the idle
        // lets the dialog lay out.
        host = Robolectric.buildActivity(NPDialogActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return dialog.getDialog().findViewById(id);
    }

    private TextView text(int id) {
        return (TextView) view(id);
    }

    /** Clicks a second later than the last click, so the click listener does not swallow it. */
    private static void click(View view) {
        // The one-second clock advance keeps the dialogs' repeat-click guard from dropping
        // back-to-back clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void create(String id, String pw) {
        ((EditText) view(R.id.arena_id_input)).setText(id);
        ((EditText) view(R.id.arena_pw_input)).setText(pw);
        click(view(R.id.arena_create_account_btn));
    }

    /** Signs up and waits for the verification screen. */
    private NXPArenaVerificationCodeDialog signUp(String id, String pw) throws Exception {
        create(id, pw);
        // Waits for the server to accept the sign-up, after which the verification fragment exists
        // in the host.
        waitFor(() -> host.getFragmentManager().findFragmentByTag(VERIFY_TAG) != null);
        return (NXPArenaVerificationCodeDialog) host.getFragmentManager().findFragmentByTag(VERIFY_TAG);
    }

    private static void verify(NXPArenaVerificationCodeDialog verification, String code) {
        ((EditText) verification.getDialog().findViewById(R.id.arena_verification_code_input)).setText(code);
        click(verification.getDialog().findViewById(R.id.arena_verification_btn));
    }

    private static Dialog latestAlert() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // Returns null unless the newest dialog is a showing NXPAlertDialog, so a progress dialog
        // or an already closed alert does not count.
        return alert instanceof NXPAlertDialog && alert.isShowing() ? alert : null;
    }

    @Test
    public void signUpAndVerifyMakesTheAccount() throws Exception {
        open();
        // The create button stays disabled with both fields empty and with only the id filled.
        assertFalse(view(R.id.arena_create_account_btn).isEnabled());
        ((EditText) view(R.id.arena_id_input)).setText("dana@example.com");
        assertFalse(view(R.id.arena_create_account_btn).isEnabled());

        NXPArenaVerificationCodeDialog verification = signUp("dana@example.com", "tiger2024!");
        TextView desc = (TextView) verification.getDialog().findViewById(R.id.arena_verification_desc);
        // The verification screen names the address the code went to.
        assertEquals("Enter the code we sent to dana@example.com.", desc.getText().toString());
        verify(verification, server.readArenaMail("dana@example.com"));
        waitFor(() -> !codes.isEmpty());

        assertEquals(1, codes.size());
        // Success is reported once with code 0. The bundle's id, e-mail and access token equal the
        // three fields the server stored for the account.
        assertEquals(0, (int) codes.get(0));
        String[] account = server.arenaAccount("dana@example.com");
        assertEquals(account[0], bundles.get(0).getString(NPAuthPlugin.KEY_ID));
        assertEquals(account[1], bundles.get(0).getString(NPAuthPlugin.KEY_EMAIL));
        assertEquals(account[2], bundles.get(0).getString(NPAuthPlugin.KEY_ACCESSTOKEN));
        assertTrue(host.isFinishing());

        // A second sign-up with the now verified address is refused by the server under the id
        // field.
        open();   // the id is now taken
        create("dana@example.com", "other2024");
        waitFor(() -> view(R.id.arena_id_error_desc).getVisibility() == View.VISIBLE);
        assertEquals("An account with this e-mail address already exists.", text(R.id.arena_id_error_desc).getText().toString());
    }

    @Test
    public void idAndPasswordAreCheckedBeforeSending() {
        open();
        // "abc" is rejected locally, with no wait, because the error is already visible right
        // after the click.
        create("abc", "tiger2024");
        assertEquals(View.VISIBLE, view(R.id.arena_id_error_desc).getVisibility());
        assertEquals("Enter your id as an e-mail address (name@example.com).", text(R.id.arena_id_error_desc).getText().toString());

        create("dana@example.com", "m2024");
        // With a valid id the id error hides again, and the too-short password is reported
        // instead.
        assertEquals(View.GONE, view(R.id.arena_id_error_desc).getVisibility());
        assertEquals("Enter a password of 8 or more characters.", text(R.id.arena_pw_error_desc).getText().toString());
        // No mail for the address shows that neither local failure reached the server.
        assertNull(server.readArenaMail("dana@example.com"));

        // The agreement text links to the terms page, shown in its own host.
        Spanned agreement = (Spanned) text(R.id.arena_agreement_desc).getText();
        // The agreement text carries two clickable spans, in order Terms of Use then Privacy
        // Policy.
        ClickableSpan[] links = agreement.getSpans(0, agreement.length(), ClickableSpan.class);
        assertEquals("Terms of Use", agreement.subSequence(agreement.getSpanStart(links[0]), agreement.getSpanEnd(links[0])).toString());
        assertEquals("Privacy Policy", agreement.subSequence(agreement.getSpanStart(links[1]), agreement.getSpanEnd(links[1])).toString());
        links[0].onClick(view(R.id.arena_agreement_desc));
        // Clicking the first span starts another NPDialogActivity from the sign-up host; the url
        // argument of its web dialog is the server's terms page.
        NPDialogActivity web = Robolectric.buildActivity(NPDialogActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.getUrl() + "/page/arena-terms",
                web.getFragmentManager().findFragmentByTag("NPWebDialogTitleBar").getArguments().getString("url"));
        // Following the link does not call the listener.
        assertTrue(codes.isEmpty());
    }

    @Test
    public void serverRefusalsLandUnderTheirFieldOrInAnAlert() throws Exception {
        // Each row is id, password, which field's error should show, and the expected server
        // message.
        String[][] cases = {
                {"a..b@example.com", "tiger2024", "arena_id", "This is not a valid e-mail address."},
                {"frank@example.com", "password", "arena_pw", "Use 8 to 20 characters with letters and numbers, not your e-mail name."},
        };
        open();
        for (String[] c : cases) {
            // Maps the row's field name to the view that holds that field's error text.
            int errorId = c[2].equals("arena_id") ? R.id.arena_id_error_desc : R.id.arena_pw_error_desc;
            create(c[0], c[1]);
            waitFor(() -> view(errorId).getVisibility() == View.VISIBLE);
            assertEquals(c[0], c[3], text(errorId).getText().toString());
            // After a refusal the id is kept and the password field is emptied.
            assertEquals(c[0], text(R.id.arena_id_input).getText().toString());
            assertEquals(0, text(R.id.arena_pw_input).length());
        }

        // With the server down, the request fails in another way, which shows the "network error"
        // alert. The sign-up dialog stays open and nothing is reported.
        server.stop();   // any other failure shows the alert
        create("frank@example.com", "tiger2024");
        waitFor(() -> latestAlert() != null);
        assertEquals("network error", ((TextView) latestAlert().findViewById(R.id.nxp_alert_message)).getText().toString());
        assertTrue(codes.isEmpty());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void wrongCodeShowsTheErrorBackStaysAndCloseClosesBoth() throws Exception {
        open();
        NXPArenaVerificationCodeDialog verification = signUp("gina@example.com", "tiger2024");
        String code = server.readArenaMail("gina@example.com");
        // Builds a wrong code by changing only the first character: "5678" becomes "1678", and
        // "1234" becomes "2234".
        verify(verification, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        TextView error = (TextView) verification.getDialog().findViewById(R.id.arena_verification_error_desc);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The verification code is not correct.", error.getText().toString());

        // Back on the verification screen removes it and returns to the sign-up dialog with no
        // progress shown and no listener call.
        click(verification.getDialog().findViewById(R.id.backBtn));
        assertNull(host.getFragmentManager().findFragmentByTag(VERIFY_TAG));
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(dialog.isShowingProgressDialog());
        assertTrue(codes.isEmpty());

        // The same address can sign up again because it was never verified.
        verification = signUp("gina@example.com", "tiger2024");
        click(verification.getDialog().findViewById(R.id.closeBtn));
        assertEquals(1, codes.size());
        // Close on the verification screen reports 90203 "user close" once and finishes the host.
        assertEquals(90203, (int) codes.get(0));
        assertEquals("user close", messages.get(0));
        assertTrue(host.isFinishing());
    }

    @Test
    public void backAndCloseReportOnce() {
        open();
        click(view(R.id.backBtn));
        assertTrue(host.isFinishing());
        open();
        click(view(R.id.closeBtn));
        assertTrue(host.isFinishing());
        // Back on the sign-up screen reports 90204 "user cancel" and close reports 90203 "user
        // close", one call each.
        assertEquals("[90204, 90203]", codes.toString());
        assertEquals("[user cancel, user close]", messages.toString());
    }
}
