/*
 * Tests the terms-agreement dialog end to end under Robolectric against a local AccountServer.
 * Each test starts the server with three terms, puts its URL in the request postman's server
 * property, runs NXPFinalizer.finalizeAll and sets up the game activity. Tests sign in a guest
 * through NXToyAuthManager, show the dialog through NPDialogActivityManager, and build the
 * NPDialogActivity the game was asked to start, so the dialog has a real host. The dialog's
 * results go into the shared results list, and helpers poll the main looper until the background
 * network answers arrive. Assertions check the dialog's views, toasts, whether the host is
 * finishing, and which terms the server recorded for the signed-in npsn.
 */
package kr.co.callalin.toy.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.accountserver.AccountServer;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.maplem.module.MapleUnityActivity;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.NXToyAuthManager;
import kr.co.callalin.toy.android.ui.NPDialogActivity;
import kr.co.callalin.toy.android.ui.NPDialogActivityManager;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.result.NXToyAgreeTermResult;
import kr.co.callalin.toy.api.result.NXToyTermResult;

/** The terms dialog as the SDK shows it, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NPAgreeTermsDialogTest {
    private AccountServer server;
    private MapleUnityActivity game;
    private NPAgreeTermsDialog dialog;
    private NPDialogActivity host;
    private long npsn;
    /**
     * Both the sign-in callback and the dialog's result listener add to this list, so signIn
     * clears it before any dialog opens, and tests read index 0 as the dialog's first result.
     */
    private final List<NXToyResult> results = new ArrayList<>();
    /**
     * Captured when the test instance is built, before any test changes the default, so stop can
     * put it back for the tests that follow.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void start() throws Exception {
        server = AccountServer.start();
        // The server's URL goes into the system property named by NXToyRequestPostman, and the SDK
        // requests in these tests are checked against this server.
        System.setProperty(NXToyRequestPostman.SERVER_URL_PROPERTY, server.getUrl());
        // Ids 1 to 3 are added in this order; tests expect the list in this order and treat index
        // 2 as the push term.
        server.addTerm(1, "service", "Terms of Service", "Play fair.");
        server.addTerm(2, "privacy", "Privacy Policy", "We keep your id.");
        server.addTerm(3, "push toast", "Push Notices", "We send news.");
        // Runs before the game activity is set up, so each test starts from reset SDK state.
        NXPFinalizer.finalizeAll();
        game = Robolectric.setupActivity(MapleUnityActivity.class);
    }

    @After
    public void stop() {
        server.stop();
        // Only one test sets the global property; clearing it here keeps every other test on the
        // non-global path.
        System.clearProperty(NPAccount.GLOBAL_PROPERTY);
        Locale.setDefault(locale);
    }

    /**
     * Polls the condition every 5 ms for up to 10 seconds. Each round drains the main looper so
     * callbacks posted from network threads can run; once the deadline passes with the condition
     * still false, the assert fails the test with "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void signIn() throws Exception {
        // Signs in with the guest type 9999. The callback's single result only marks that login
        // finished, so it is cleared below before the dialog adds its own.
        NXToyAuthManager.getInstance().changeAccount(game, 9999, results::add);
        waitFor(() -> !results.isEmpty());
        results.clear();
        // Kept so server.agreedTerms can be asked about this user later.
        npsn = NXToySessionManager.getInstance().getSession().getNpsn();
    }

    /**
     * The list is passed to newInstance as given: null shows every term, and a list such as [2]
     * shows only term 2 (see listedTermsOnlyAndOthersCountAsAgreed).
     */
    private void open(ArrayList<Integer> only) throws Exception {
        dialog = NPAgreeTermsDialog.newInstance(only);
        dialog.setResultListener(results::add);
        open();
    }

    private void open() throws Exception {
        NPDialogActivityManager.getInstance().showDialog(game, dialog, NPAgreeTermsDialog.TAG);
        // showDialog makes the game start an activity, so the started intent is taken from the
        // game's shadow and built into a real NPDialogActivity that hosts the dialog.
        host = Robolectric.buildActivity(NPDialogActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Returns once a result has been reported (the dialog closed early) or the loading dialog
        // is gone. Either way, the terms request has answered.
        waitFor(() -> !results.isEmpty() || !spinner());
    }

    private boolean spinner() {
        // Robolectric keeps every dialog it has seen shown, so only an NPLoadingDialog that is
        // still showing counts as the spinner.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof NPLoadingDialog && shown.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private ViewGroup list() {
        // Container of term rows; each row holds the title, view button and checkbox that item
        // looks up by id.
        return (ViewGroup) dialog.getDialog().findViewById(R.id.npterms_terms);
    }

    private View item(int index, int id) {
        return list().getChildAt(index).findViewById(id);
    }

    /**
     * Joins the row titles with List.toString, giving "[Terms of Service, Privacy Policy, Push
     * Notices]" for the three seeded terms.
     */
    private String titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) item(i, R.id.npterms_item_title)).getText().toString());
        }
        return titles.toString();
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click runs any handlers the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks each index once, in order, so repeating an index toggles that checkbox back off, as
     * untickedTermStopsAgreement does with 2, 2.
     */
    private void tick(int... indexes) {
        for (int index : indexes) {
            click(item(index, R.id.npterms_item_checkbox));
        }
    }

    private void clickButton(int id) {
        click(dialog.getDialog().findViewById(id));
    }

    private Fragment shownOverTerms(String tag) {
        // Idles first so a fragment transaction committed by the previous click has run before the
        // fragment is looked up by tag in the host.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void agreeRecordsAtServerAndCloses() throws Exception {
        signIn();
        open(null);
        assertEquals("[Terms of Service, Privacy Policy, Push Notices]", titles());
        assertEquals("View", ((Button) item(0, R.id.npterms_item_view)).getText().toString());
        // On the non-global path, the view button opens NPTermsViewDialog, which shows the term's
        // plain text.
        click(item(1, R.id.npterms_item_view));
        NPTermsViewDialog view = (NPTermsViewDialog) shownOverTerms("NPTermsViewDialog");
        assertEquals("We keep your id.", ((TextView) view.getDialog().findViewById(R.id.npterms_view_contents)).getText().toString());

        tick(0, 1, 2);
        // All three terms are ticked before agreeing, so the agreement goes to the server.
        clickButton(R.id.npterms_agree);
        waitFor(() -> !results.isEmpty());

        NXToyAgreeTermResult result = (NXToyAgreeTermResult) results.remove(0);
        assertEquals(0, result.errorCode);
        assertEquals(104, result.requestTag);
        // Each term id maps to the same agreeAt string the result carries, so all three were
        // recorded with one agreement time.
        assertEquals("{1=" + result.result.agreeAt + ", 2=" + result.result.agreeAt + ", 3=" + result.result.agreeAt + "}",
                server.agreedTerms(npsn).toString());
        assertTrue(host.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());   // not a Korean user

        // Nothing left to agree to: success at once, and the dialog closes.
        open(null);
        // The first result was removed above and open waits for a new one, so index 0 is this
        // second dialog's result.
        assertEquals(0, results.get(0).errorCode);
        assertTrue(host.isFinishing());
    }

    @Test
    public void globalListsWithoutTextViewsPageAndToastsKoreanPushAgreement() throws Exception {
        // The global property and the Korean locale together decide both the web page for term
        // text and the push-agreement toast.
        System.setProperty(NPAccount.GLOBAL_PROPERTY, "true");
        Locale.setDefault(Locale.KOREA);
        signIn();
        open(null);
        click(item(2, R.id.npterms_item_view));
        NPWebDialogTitleBar web = (NPWebDialogTitleBar) shownOverTerms("NPWebDialogTitleBar");
        String url = shadowOf((android.webkit.WebView) web.getDialog().findViewById(R.id.web_dialog_webview)).getLastLoadedUrl();
        // In global mode the term text loads in a web dialog from the server's /term/text/<id>
        // page; index 2 is term 3.
        assertEquals(server.getUrl() + "/term/text/3", url);

        tick(0, 1, 2);
        clickButton(R.id.npterms_agree);
        waitFor(() -> !results.isEmpty());
        String agreeAt = ((NXToyAgreeTermResult) results.get(0)).result.agreeAt;
        // agreeAt is parsed as UTC and moved forward 9 hours to get the date the toast shows. For
        // example, 20:00 UTC becomes 05:00 the next day, so the toast carries the following day's
        // date.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar korea = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        korea.setTime(format.parse(agreeAt));
        korea.add(Calendar.HOUR_OF_DAY, 9);
        format.applyPattern("yyyy-MM-dd");
        assertEquals("[Game] " + format.format(korea.getTime()) + " \nYou agreed to receive push notifications.",
                ShadowToast.getTextOfLatestToast());
        // Three entries, because the push term was ticked along with the other two.
        assertEquals(3, server.agreedTerms(npsn).size());
    }

    @Test
    public void listedTermsOnlyAndOthersCountAsAgreed() throws Exception {
        signIn();
        // Only term 2 is listed and ticked, yet the server ends up with all three ids: terms the
        // dialog was not asked to show are recorded as agreed too.
        open(new ArrayList<>(Arrays.asList(2)));
        assertEquals("[Privacy Policy]", titles());
        tick(0);
        clickButton(R.id.npterms_agree);
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0).errorCode);
        assertEquals("[1, 2, 3]", server.agreedTerms(npsn).keySet().toString());
    }

    @Test
    public void untickedTermStopsAgreement() throws Exception {
        signIn();
        open(null);
        tick(0, 1, 2, 2);   // the last term ticked and unticked again
        // After the second click on index 2, the checkbox image is created from check_n again.
        assertEquals(R.drawable.check_n, shadowOf(((android.widget.ImageView) item(2, R.id.npterms_item_checkbox)).getDrawable()).getCreatedFromResId());
        clickButton(R.id.npterms_agree);

        // With one term unticked, the agree button only shows a toast. Nothing is reported,
        // nothing is sent and the host stays open.
        assertEquals("Please agree to all the terms.", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        assertTrue(server.agreedTerms(npsn).isEmpty());
        assertFalse(host.isFinishing());
    }

    @Test
    public void saveModeReturnsBlankedTermsAndSendsNothing() throws Exception {
        Locale.setDefault(Locale.KOREA);
        signIn();
        dialog = NPAgreeTermsDialog.newInstance(null);
        dialog.setResultListener(results::add);
        // In save mode the dialog hands the term list back through its listener, and the server
        // records nothing.
        dialog.setSaveTermsListFlag(true);
        open();
        tick(0, 1, 2);
        clickButton(R.id.npterms_agree);

        List<NXToyTerm> terms = ((NXToyTermResult) results.get(0)).result.terms;
        assertEquals(3, terms.size());
        // The concatenation is empty only when both the title and the contents are empty, so the
        // returned terms come back without their text.
        assertEquals("", terms.get(0).title + terms.get(1).contents);
        // The push term comes back agreed. With the Korean locale, the push toast still shows,
        // dated today in the device's default zone.
        assertEquals(1, terms.get(2).isAgree);
        assertTrue(server.agreedTerms(npsn).isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[Game] "
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date())));
        assertTrue(host.isFinishing());
    }

    @Test
    public void disagreeCloseAndBackReport10006() throws Exception {
        signIn();
        open(null);
        // Disagree reports a result right away and finishes the host.
        clickButton(R.id.npterms_disagree);
        assertTrue(host.isFinishing());
        open(null);
        // With the cancel-confirm flag set, back shows an alert instead of closing. Until the
        // alert is confirmed, results holds only the disagree result.
        dialog.setIsCancelConfirmFlag(true);
        dialog.getDialog().onBackPressed();
        assertEquals(1, results.size());   // back first asks
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));

        assertEquals(2, results.size());
        // Disagree and the confirmed back both report the same code, text and request tag.
        for (NXToyResult result : results) {
            assertEquals(10006, result.errorCode);
            assertEquals("Login failed.", result.errorText);
            assertEquals(104, result.requestTag);
        }
        assertTrue(host.isFinishing());
        assertTrue(server.agreedTerms(npsn).isEmpty());
    }

    @Test
    public void failedAgreementKeepsDialogForRetry() throws Exception {
        signIn();
        open(null);
        tick(0, 1, 2);
        // Stopping the server makes the agree request fail at the network level once the button is
        // clicked.
        server.stop();
        clickButton(R.id.npterms_agree);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast carries the error as JSON text; only its errorText field is checked here.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"errorText\":\"network error\""));
        assertFalse(spinner());
        assertTrue(results.isEmpty());
        assertFalse(host.isFinishing());
    }

    @Test
    public void termsArrivingAfterTheHostIsGoneAreDropped() throws Exception {
        signIn();
        dialog = NPAgreeTermsDialog.newInstance(null);
        dialog.setResultListener(results::add);
        synchronized (server) {   // the server answers only once the dialog's host is gone
            NPDialogActivityManager.getInstance().showDialog(game, dialog, NPAgreeTermsDialog.TAG);
            Robolectric.buildActivity(NPDialogActivity.class, shadowOf(game).getNextStartedActivity()).setup().pause().stop().destroy();
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits until something has been posted to the main looper (the late answer) or 10 seconds
        // pass, then runs it and checks that no result was reported to the listener.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void failedTermsRequestDropsSpinner() throws Exception {
        open(null);   // nobody signed in: the server refuses the terms
        // The spinner must be gone even though the request failed.
        assertFalse(spinner());
        // Back on the dialog, which is still open, reports 10006 and finishes the host.
        dialog.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10006, results.get(0).errorCode);
        assertTrue(host.isFinishing());
    }
}
