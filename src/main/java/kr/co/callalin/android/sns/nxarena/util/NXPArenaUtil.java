package kr.co.callalin.android.sns.nxarena.util;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/**
 * Helpers of the Arena membership.
 */
public class NXPArenaUtil {

    /** A part of a message that runs its span when tapped. */
    public static class NXClickableSpan {
        private final String text;
        private final ClickableSpan clickableSpan;

        public NXClickableSpan(String text, ClickableSpan clickableSpan) {
            this.text = text;
            this.clickableSpan = clickableSpan;
        }
    }

    /**
     * The message with each span set on the first place its text appears; a text the message
     * does not hold is skipped.
     */
    public static Spannable makeSpannable(String message, List<NXClickableSpan> clickableSpans) {
        SpannableString spannable = new SpannableString(message);
        for (NXClickableSpan span : clickableSpans) {
            // Only the first occurrence gets the span. For example, "Terms" in "Agree to Terms"
            // covers 9 to 14, and later repeats stay plain.
            int start = message.indexOf(span.text);
            // An empty text is skipped because indexOf("") is 0, which would put a zero-length
            // span at the start.
            if (span.text.isEmpty() || start < 0) {
                continue;
            }
            spannable.setSpan(span.clickableSpan, start, start + span.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** Opens the page in the SDK's web dialog. */
    public static void showWeb(Activity activity, String url) {
        NXPWebInfo webInfo = new NXPWebInfo();
        webInfo.setUrl(url);
        NXBoardManager.getInstance(activity).showWeb(activity, webInfo, null);
    }

    /** The message in the SDK's alert with one confirm button. */
    public static void showErrorAlert(Activity activity, String message) {
        new NXPAlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(NXToyLocaleManager.getInstance(activity).getString(R.string.confirm), null)
                .create()
                .show();
    }

    /** The Arena terms of use page, served by the account server. */
    public static String getTermURL() {
        // The page server's base URL is read on every call rather than kept, so the two page URLs
        // always share the current base.
        return NXToyRequestPostman.getPageServerURL() + "/page/arena-terms";
    }

    /** The Arena privacy policy page, served by the account server. */
    public static String getPolicyURL() {
        return NXToyRequestPostman.getPageServerURL() + "/page/arena-privacy";
    }
}
