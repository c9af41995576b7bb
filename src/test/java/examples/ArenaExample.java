/*
 * Runs the Arena sign-up dialog against a local AccountServer and prints what each screen shows.
 * First the server refuses a password, then accepts another one, which opens the verification
 * dialog in the same host. Then a wrong code and the mailed code are entered. The test builds the
 * host activity from the intent showDialog recorded. Each click first advances the main looper's
 * clock by a second, and waitFor polls the screens while running the looper until the server's
 * replies show up.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.accountserver.AccountServer;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.maplem.module.MapleUnityActivity;
import com.callalin.npaccount.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import kr.co.callalin.android.sns.nxarena.ui.NXPArenaCreateAccountDialog;
import kr.co.callalin.android.sns.nxarena.ui.NXPArenaVerificationCodeDialog;
import kr.co.callalin.toy.android.ui.NPDialogActivity;
import kr.co.callalin.toy.android.ui.NPDialogActivityManager;

/**
 * Arena account creation as the game opens it: the account server stand-in runs; a user signs up
 * with a password the server refuses, then with one it takes, enters a wrong code and then the
 * code the server mailed. What each screen showed and what the game's listener got is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ArenaExample {
    /**
     * One address is used for sign-up, for reading the mailbox and in every printed line.
     */
    private static final String EMAIL = "minji.kim@example.org";

    @Test
    public void run() throws Exception {
        AccountServer server = AccountServer.start();
        // Sends the SDK's requests to the local server; it is stopped in the finally block even if
        // a step times out.
        System.setProperty(NXToyRequestPostman.SERVER_URL_PROPERTY, server.getUrl());
        try {
            MapleUnityActivity game = Robolectric.setupActivity(MapleUnityActivity.class);
            NXPArenaCreateAccountDialog dialog = NXPArenaCreateAccountDialog.newInstance(game);
            StringBuilder got = new StringBuilder();
            // Appends code, quoted message and bundle into got; a non-empty got is what the last
            // wait looks for.
            dialog.setResultListener((code, msg, bundle) -> got.append(code).append(" \"").append(msg)
                    .append("\" ").append(bundle));
            NPDialogActivityManager.getInstance().showDialog(game, dialog, NXPArenaCreateAccountDialog.TAG);
            // Robolectric only records the start intent from showDialog; building NPDialogActivity
            // from it shows the dialog, and the idle lets it lay out.
            NPDialogActivity host = Robolectric.buildActivity(NPDialogActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Later lookups go through the dialog's decor view, which holds every field and button
            // of the sign-up screen.
            View screen = dialog.getDialog().getWindow().getDecorView();

            ((EditText) screen.findViewById(R.id.arena_id_input)).setText(EMAIL);
            ((EditText) screen.findViewById(R.id.arena_pw_input)).setText("password");
            // The server is expected to refuse "password"; its reason appears under the password
            // field, not in an alert.
            click(screen.findViewById(R.id.arena_create_account_btn));
            TextView pwError = (TextView) screen.findViewById(R.id.arena_pw_error_desc);
            // Polls because the refusal comes back from the server asynchronously.
            waitFor(() -> pwError.getVisibility() == View.VISIBLE);
            System.out.println("Sign-up " + EMAIL + " / \"password\" -> under the password: " + pwError.getText());

            ((EditText) screen.findViewById(R.id.arena_pw_input)).setText("Tiger2024");
            click(screen.findViewById(R.id.arena_create_account_btn));
            // After the server accepts, the verification dialog is added to the host's fragment
            // manager under this tag, so the test polls for it there.
            waitFor(() -> host.getFragmentManager().findFragmentByTag("NXPArenaVerificationCodeDialog") != null);
            NXPArenaVerificationCodeDialog verification = (NXPArenaVerificationCodeDialog)
                    host.getFragmentManager().findFragmentByTag("NXPArenaVerificationCodeDialog");
            View codeScreen = verification.getDialog().getWindow().getDecorView();
            // readArenaMail returns the code the local server mailed to this address; it is
            // printed beside the screen's text.
            String code = server.readArenaMail(EMAIL);
            System.out.println("Sign-up " + EMAIL + " / \"Tiger2024\" -> "
                    + ((TextView) codeScreen.findViewById(R.id.arena_verification_desc)).getText() + " Mailbox: " + code);

            ((EditText) codeScreen.findViewById(R.id.arena_verification_code_input)).setText("123");
            // "123" is entered as a wrong code, so the error line under the code field is expected
            // to appear.
            click(codeScreen.findViewById(R.id.arena_verification_btn));
            TextView codeError = (TextView) codeScreen.findViewById(R.id.arena_verification_error_desc);
            waitFor(() -> codeError.getVisibility() == View.VISIBLE);
            System.out.println("Code \"123\" -> " + codeError.getText());

            ((EditText) codeScreen.findViewById(R.id.arena_verification_code_input)).setText(code);
            // The mailed code should finish the flow, call the listener and close the host, which
            // the printed finishing flag shows.
            click(codeScreen.findViewById(R.id.arena_verification_btn));
            waitFor(() -> got.length() > 0);
            System.out.println("Code \"" + code + "\" -> listener got " + got + "; host finishing=" + host.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** Clicks a second after the last, as a user would, so no click is swallowed as a repeat. */
    private static void click(View view) {
        // Advancing the looper's clock by one second first means a click guard that ignores clicks
        // too close together sees enough time passed; the idle afterwards runs the tasks the click
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10000 ms, sleeping 5 ms and running the main looper each pass, and throws
     * AssertionError when time runs out.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
