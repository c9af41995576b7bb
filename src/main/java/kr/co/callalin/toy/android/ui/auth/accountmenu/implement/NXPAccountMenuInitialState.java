/*
 * Builds the account menu's opening screen for NXPAccountMenuDialog. It inflates the initial
 * layout, shows the current session's login type by name, and moves the dialog to the change or
 * link state from the two buttons. The view is kept in a field because setCloseButtonClickListener
 * wires the close button on it, so createView must run first. Back dismisses the whole dialog
 * instead of stepping back a screen.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.implement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.view.NXPAccountMenuChangeView;

/**
 * The account menu's first screen: the current account and the two ways on, change account and
 * link other device. Back closes the menu.
 */
public class NXPAccountMenuInitialState implements NXPAccountMenuState {
    private View initialView;

    @Override
    public View createView(final NXPAccountMenuDialog dialog) {
        Context applicationContext = dialog.getActivity().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initialView = inflater.inflate(R.layout.nxp_account_menu_initial, null);

        // The login type is read from the current session when the view is built. The localized
        // template takes its display name through String.format; a guest session, for example,
        // fills the placeholder with the guest label from getLoginTypeName.
        int loginType = NXToySessionManager.getInstance().getSession().getType();
        String description = NXToyLocaleManager.getInstance(applicationContext).getString(R.string.npres_account_menu_current_account);
        ((TextView) initialView.findViewById(R.id.account_menu_account_desc)).setText(
                String.format(description, NXPAccountMenuChangeView.getLoginTypeName(applicationContext, loginType)));

        initialView.findViewById(R.id.account_menu_change_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a fresh state, so every visit to a screen rebuilds its view.
                dialog.changeState(new NXPAccountMenuChangeState());
            }
        });
        initialView.findViewById(R.id.account_menu_link_other_device_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.changeState(new NXPAccountMenuLinkState());
            }
        });

        return initialView;
    }

    @Override
    public void setCloseButtonClickListener(View.OnClickListener closeButtonClickListener) {
        initialView.findViewById(R.id.closeBtn).setOnClickListener(closeButtonClickListener);
    }

    @Override
    public void onBackPressed(NXPAccountMenuDialog dialog) {
        dialog.dismissDialog();
    }
}
