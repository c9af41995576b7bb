/*
 * Drives the login type selection activity under Robolectric against a local AccountServer. Each
 * test starts the server, puts its URL in the request postman's property, resets SDK state and
 * sets up the game activity, then opens the select screen with an intent listing the login types
 * to offer. Clicking an icon, found by its login-type tag, starts a provider sign-in activity for
 * result. answerProvider builds that ProviderSignInActivity, signs in or cancels, and feeds its
 * result back to the select screen. Tests then poll the main looper and check the result code, the
 * session's npsn and type, toasts, alerts and the icon row layout.
 */
package kr.co.callalin.toy.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.callalin.accountserver.AccountServer;
import com.callalin.core.requestpostman.NXToyRequestPostman;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The login type select screen as the game starts it, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NXToyLoginATypeSelectActivityTest {
    /**
     * Login type codes used both as icon tags and in the intent extra; other numbers such as 4 and
     * 102 are passed as they stand.
     */
    private static final int GUEST = 9999, FACEBOOK = 101, GOOGLE = 103;

    private AccountServer server;
    private ActivityController<NXToyLoginATypeSelectActivity> controller;
    private NXToyLoginATypeSelectActivity select;

    @Before
    public void start() throws Exception {
        server = AccountServer.start();
        System.setProperty(NXToyRequestPostman.SERVER_URL_PROPERTY, server.getUrl());
        NXPFinalizer.finalizeAll();
        // The game activity is set up but not kept; each test opens the select screen on its own.
        Robolectric.setupActivity(MapleUnityActivity.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void open(Integer... types) {
        // The types go into the useMembershipList extra in the given order, which is the order the
        // rows are checked in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NXToyLoginATypeSelectActivity.class)
                .putIntegerArrayListExtra("useMembershipList", new ArrayList<>(Arrays.asList(types)));
        controller = Robolectric.buildActivity(NXToyLoginATypeSelectActivity.class, intent).setup();
        select = controller.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int loginType) {
        // Icons are tagged with their Integer login type, so findViewWithTag(loginType) finds the
        // icon for that type.
        select.getWindow().getDecorView().findViewWithTag(loginType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(int loginType, String account) {
        click(loginType);
        answerProvider(account);
    }

    /** The provider's screen signs in as account, or is cancelled for null. */
    private void answerProvider(String account) {
        // The icon click asked to start the provider for a result. The request is taken from the
        // select screen's shadow and built into a real activity.
        ShadowActivity.IntentForResult request = shadowOf(select).getNextStartedActivityForResult();
        ProviderSignInActivity provider = Robolectric.buildActivity(ProviderSignInActivity.class, request.intent).setup().get();
        provider.accountInput.setText(account);
        (account == null ? provider.cancelButton : provider.signInButton).performClick();
        // Hands the provider's result code and intent back to the select screen as the answer to
        // the original request.
        shadowOf(select).receiveResult(request.intent, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
    }

    private void assertSignedInAndFinished(long npsn) throws Exception {
        // Waits for finishing first, since the login completes on a background answer.
        waitFor(() -> select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(npsn, npsn());
    }

    private static long npsn() {
        // Reads 0 when there is no session, so a failed or cancelled login shows as 0.
        return NXToySessionManager.getInstance().getSession() == null ? 0 : NXToySessionManager.getInstance().getSession().getNpsn();
    }

    /**
     * Renders each icon row as its bracketed tags, for example "[9999 101][103 4]" for two rows of
     * two.
     */
    private static String rows(Activity activity) {
        ViewGroup icons = activity.findViewById(R.id.accounTypeIconLayout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < icons.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) icons.getChildAt(i);
            text.append('[');
            for (int j = 0; j < row.getChildCount(); j++) {
                text.append(j > 0 ? " " : "").append(row.getChildAt(j).getTag());
            }
            text.append(']');
        }
        return text.toString();
    }

    @Test
    public void providerSignInFinishesWithOk() throws Exception {
        open(GUEST, FACEBOOK, GOOGLE, 4);
        signIn(FACEBOOK, "alice");
        // The expected npsn comes from createUser for the same provider and account, called after
        // the sign-in.
        assertSignedInAndFinished(server.createUser(FACEBOOK, "alice"));
        assertEquals(FACEBOOK, NXToySessionManager.getInstance().getSession().getType());
    }

    @Test
    public void withdrawnUserIsRecovered() throws Exception {
        long frank = server.createUser(GOOGLE, "frank");
        // frank is withdrawn before the screen opens; signing in with Google still ends on frank's
        // npsn.
        server.withdraw(frank, 3600);
        open(FACEBOOK, GOOGLE);
        signIn(GOOGLE, "frank");
        assertSignedInAndFinished(frank);
    }

    @Test
    public void guestThenProviderOfAnotherUserIsResolved() throws Exception {
        long bob = server.createUser(GOOGLE, "bob");
        open(GUEST, GOOGLE);
        click(GUEST);
        // A guest login needs no provider screen, so the test only waits for the finish.
        waitFor(() -> select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(GUEST, NXToySessionManager.getInstance().getSession().getType());

        open(GUEST, GOOGLE);
        signIn(GOOGLE, "bob");   // the server answers 1202: bob already holds this account
        assertSignedInAndFinished(bob);
    }

    @Test
    public void channelingAlertOpensTheAgreementPage() throws Exception {
        // Stores device-1 under guestId in NXToyAuthPref, which is the guest id the channeling
        // rule below is set for.
        RuntimeEnvironment.getApplication().getSharedPreferences("NXToyAuthPref", Context.MODE_PRIVATE)
                .edit().putString("guestId", "device-1").commit();
        server.requireChanneling(GUEST, "device-1", "Agree at the partner site", "http://127.0.0.1/agree");
        server.requireChanneling(FACEBOOK, "carol", "Agree for Facebook", "http://127.0.0.1/agree-fb");
        open(GUEST, FACEBOOK);
        click(GUEST);
        agreeAtChannelingPage("Agree at the partner site", "http://127.0.0.1/agree");
        signIn(FACEBOOK, "carol");
        agreeAtChannelingPage("Agree for Facebook", "http://127.0.0.1/agree-fb");
        // Neither login completes while the agreement is required, so there is no session npsn.
        assertEquals(0, npsn());
    }

    private void agreeAtChannelingPage(String message, String url) throws Exception {
        // Waits for an alert with this message, because the latest alert may still be an earlier
        // one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the given URL with an ACTION_VIEW intent started from the
        // select screen.
        Intent page = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(url, page.getDataString());
    }

    @Test
    public void cancelledOrRefusedSignInStaysUntilClosed() throws Exception {
        server.ban(server.createUser(FACEBOOK, "mallory"), "win rate 100%!");
        open(GUEST, FACEBOOK);
        click(FACEBOOK);
        select.onBackPressed();   // ignored while the progress dialog shows
        assertFalse(select.isFinishing());

        answerProvider(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the progress dialog
        // Cancelling at the provider shows a toast and leaves the screen open.
        assertEquals("Cancel(10001)", ShadowToast.getTextOfLatestToast());
        signIn(FACEBOOK, "mallory");
        // The second toast is the ban message; the first was the cancel toast.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("This account is banned: win rate 100%!(1303)", ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
        assertEquals(0, npsn());

        select.findViewById(R.id.closeBtn).performClick();
        // Close ends the screen with RESULT_CANCELED and no session.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
    }

    @Test
    public void iconsInRowsForFourAndFiveTypes() {
        open(GUEST, FACEBOOK, 777, GOOGLE, 4);   // 777 is no known type
        // In portrait the four valid types are laid out two per row; 777 gets no icon.
        assertEquals("[9999 101][103 4]", rows(select));
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange must return the same activity, so the screen handles landscape
        // without being recreated and puts all four icons in one row.
        assertSame(select, controller.configurationChange().get());
        assertEquals("[9999 101 103 4]", rows(select));

        RuntimeEnvironment.setQualifiers("+port");
        // Back in portrait, five types make a first row of three and a second row of two.
        open(GUEST, FACEBOOK, GOOGLE, 4, 102);
        assertEquals("[9999 101 103][4 102]", rows(select));
    }
}
