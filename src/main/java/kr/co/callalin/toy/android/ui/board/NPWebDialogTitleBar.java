package kr.co.callalin.toy.android.ui.board;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.listener.NPListener;

/**
 * A web page in a dialog under a title bar with a close button; closing reports to the result
 * listener, if one is set.
 */
public class NPWebDialogTitleBar extends NPDialogBase {
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";

    private NPListener resultListener;

    public static NPWebDialogTitleBar newInstance(String title, String url) {
        NPWebDialogTitleBar dialog = new NPWebDialogTitleBar();
        Bundle arguments = new Bundle();
        arguments.putInt("android:theme", R.style.ToyDialogTheme);
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_URL, url);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setResultListener(NPListener listener) {
        this.resultListener = listener;
    }

    @Override
    public View createView() {
        View view = View.inflate(getActivity(), R.layout.nxp_web_dialog, null);
        ((TextView) view.findViewById(R.id.web_dialog_title)).setText(getArguments().getString(KEY_TITLE));
        WebView webView = (WebView) view.findViewById(R.id.web_dialog_webview);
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

    @Override
    public void onDismiss(android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (resultListener != null) {
            NPListener listener = resultListener;
            resultListener = null;
            listener.onResult(new NXToyResult(0, "", "", NXToyRequestTag.ShowWeb.getValue()));
        }
    }
}
