/*
 * Shows one term's title and text in a dialog. newInstance stores the default theme, the title and
 * the text as fragment arguments. createView, called from NPDialogBase.onCreateDialog, reads them
 * back into the npterms_view layout and wires the close button to dismiss.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * One term's text under its title, with a close button.
 */
public class NPTermsViewDialog extends NPDialogBase {
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENTS = "contents";

    public static NPTermsViewDialog newInstance(String title, String contents) {
        NPTermsViewDialog dialog = new NPTermsViewDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("android:theme", R.style.ToyDialogTheme);
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_CONTENTS, contents);
        // Arguments are kept across fragment re-creation, so the title and text come back when the
        // dialog is rebuilt. setArguments has to run before the fragment is added.
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public View createView() {
        View view = View.inflate(getActivity(), R.layout.npterms_view, null);
        ((TextView) view.findViewById(R.id.npterms_view_title)).setText(getArguments().getString(KEY_TITLE));
        ((TextView) view.findViewById(R.id.npterms_view_contents)).setText(getArguments().getString(KEY_CONTENTS));
        view.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
