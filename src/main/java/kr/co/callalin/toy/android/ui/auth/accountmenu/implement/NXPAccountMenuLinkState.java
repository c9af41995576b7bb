/*
 * Builds the link-other-device screen. Both the on-screen back button and the hardware back go to
 * a new initial state, and the receive button moves the dialog to the code-entry state. As in the
 * initial state, createView must run before setCloseButtonClickListener, which reaches the close
 * button through the stored view.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.implement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;

/**
 * Link other device: the way to enter the code the other device shows. Back returns to the first
 * screen.
 */
public class NXPAccountMenuLinkState implements NXPAccountMenuState {
    private View linkView;

    @Override
    public View createView(final NXPAccountMenuDialog dialog) {
        LayoutInflater inflater = (LayoutInflater) dialog.getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linkView = inflater.inflate(R.layout.nxp_account_menu_link, null);

        linkView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back button through onBackPressed, so both back paths lead
                // to the same state.
                onBackPressed(dialog);
            }
        });
        linkView.findViewById(R.id.account_menu_receive_link_other_device_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.changeState(new NXPAccountMenuConfirmCodeState());
            }
        });

        return linkView;
    }

    @Override
    public void setCloseButtonClickListener(View.OnClickListener closeButtonClickListener) {
        linkView.findViewById(R.id.closeBtn).setOnClickListener(closeButtonClickListener);
    }

    @Override
    public void onBackPressed(NXPAccountMenuDialog dialog) {
        dialog.changeState(new NXPAccountMenuInitialState());
    }
}
