/*
 * Shows a URL in a dialog under a title. newInstance packs the default theme, the title and the
 * URL into the fragment arguments. createView, run from NPDialogBase.onCreateDialog, inflates the
 * web layout, sets the title and loads the page.
 */
package kr.co.callalin.toy.android.ui.board;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * A web page in a dialog under a title bar with a close button.
 */
public class NPWebDialogTitleBar extends NPDialogBase {
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";

    public static NPWebDialogTitleBar newInstance(String title, String url) {
        NPWebDialogTitleBar dialog = new NPWebDialogTitleBar();
        Bundle arguments = new Bundle();
        // Callers may replace this theme in the arguments before showing the dialog, as
        // NXBoardManager does for full-screen pages.
        arguments.putInt("android:theme", R.style.ToyDialogTheme);
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_URL, url);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public View createView() {
        View view = View.inflate(getActivity(), R.layout.nxp_web_dialog, null);
        ((TextView) view.findViewById(R.id.web_dialog_title)).setText(getArguments().getString(KEY_TITLE));
        WebView webView = (WebView) view.findViewById(R.id.web_dialog_webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(KEY_URL));
        view.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
