/*
 * Renders the change-account screen as a LinearLayout inflated from XML. onFinishInflate caches
 * the child views. setMembershipList stores login types, and updateMembershipUI turns them into
 * one button each, tagged with its type. One stored click listener serves back and every
 * membership button, so a caller tells clicks apart by view or tag. The buttons are rebuilt on
 * each updateMembershipUI call, in a row in landscape and a column otherwise.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.npaccount.NXToyLocaleManager;

/**
 * The change-account screen: the current account, one button per membership (tagged with its
 * login type; a column in portrait, a row in landscape), back, close, and the terms and privacy
 * links when shown.
 */
public class NXPAccountMenuChangeView extends LinearLayout {
    private View backButton;
    private View closeButton;
    private View titleImage;
    private TextView accountDescription;
    private LinearLayout membershipLayout;
    private TextView termsLink;
    private TextView privacyLink;

    /**
     * Starts empty, so calling updateMembershipUI before setMembershipList draws no buttons
     * instead of failing.
     */
    private ArrayList<Integer> membershipList = new ArrayList<>();
    /**
     * Kept so that buttons made later by updateMembershipUI get the same listener;
     * setOnClickListener itself only reaches buttons that already exist.
     */
    private OnClickListener clickListener;

    public NXPAccountMenuChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups work only once inflation has finished; setters called earlier would find
        // these fields null.
        backButton = findViewById(R.id.backBtn);
        closeButton = findViewById(R.id.closeBtn);
        titleImage = findViewById(R.id.account_menu_title_image);
        accountDescription = (TextView) findViewById(R.id.account_menu_account_desc);
        membershipLayout = (LinearLayout) findViewById(R.id.account_menu_membership_layout);
        termsLink = (TextView) findViewById(R.id.account_menu_terms_link);
        privacyLink = (TextView) findViewById(R.id.account_menu_privacy_link);
    }

    /**
     * The listener hears back and every membership button.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
        backButton.setOnClickListener(listener);
        for (int i = 0; i < membershipLayout.getChildCount(); i++) {
            membershipLayout.getChildAt(i).setOnClickListener(listener);
        }
    }

    public void setCloseButtonClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setTitleImageVisibility(int visibility) {
        titleImage.setVisibility(visibility);
    }

    /**
     * Shows the two links; each is tagged with its own text, which tells them apart.
     */
    public void setTermsAndPrivacyPolicy(OnClickListener listener) {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(getContext());
        setLink(termsLink, localeManager.getString(R.string.npres_auth_arena_terms_of_use_link), listener);
        setLink(privacyLink, localeManager.getString(R.string.npres_auth_arena_privacy_policy_link), listener);
    }

    private void setLink(TextView link, String text, OnClickListener listener) {
        link.setText(text);
        // The tag equals the visible localized text, so a shared listener compares getTag against
        // the two link strings to know which link was clicked.
        link.setTag(text);
        link.setOnClickListener(listener);
        link.setVisibility(VISIBLE);
    }

    public void setAccountDescription(int loginType) {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(getContext());
        // The localized template is filled with the login type's display name; a Google session,
        // for example, gets the Google label.
        accountDescription.setText(String.format(localeManager.getString(R.string.npres_account_menu_current_account),
                getLoginTypeName(getContext(), loginType)));
    }

    public void setMembershipList(ArrayList<Integer> membershipList) {
        // Null becomes an empty list. A non-null list is kept as given, not copied, so later
        // changes by the caller show up on the next updateMembershipUI.
        this.membershipList = membershipList == null ? new ArrayList<Integer>() : membershipList;
    }

    public void updateMembershipUI(Context context) {
        // Clears the old buttons, so each call shows only the current list without duplicates.
        membershipLayout.removeAllViews();
        // Orientation is read from the passed context's configuration, not from this view's own
        // context.
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        membershipLayout.setOrientation(landscape ? HORIZONTAL : VERTICAL);
        for (Integer loginType : membershipList) {
            Button button = new Button(getContext());
            button.setText(getLoginTypeName(context, loginType));
            // The tag carries the login type as an Integer, so a click handler can read the chosen
            // membership from the clicked view.
            button.setTag(loginType);
            button.setOnClickListener(clickListener);
            // In landscape each button gets width 0 and weight 1, so the buttons split the row
            // equally; three buttons, for example, each take a third. In portrait each button
            // fills the width.
            membershipLayout.addView(button, landscape
                    ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The name the menu shows for a login type.
     */
    public static String getLoginTypeName(Context context, int loginType) {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context);
        // The int is converted to NXToyLoginType's enum before the switch. Types with no case here
        // fall to default, which puts the raw number into the "other" template; an unlisted 99,
        // for example, shows with 99 in the placeholder.
        switch (NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType)) {
            case LoginTypeGuest:
                return localeManager.getString(R.string.npres_login_type_guest);
            case LoginTypeGoogle:
                return localeManager.getString(R.string.npres_login_type_google);
            case LoginTypeFaceBook:
                return localeManager.getString(R.string.npres_login_type_facebook);
            case LoginTypeTwitter:
                return localeManager.getString(R.string.npres_login_type_twitter);
            case LoginTypeApple:
                return localeManager.getString(R.string.npres_login_type_apple);
            case LoginTypeEmail:
                return localeManager.getString(R.string.npres_login_type_email);
            case LoginTypeGameCenter:
                return localeManager.getString(R.string.npres_login_type_game_center);
            default:
                return String.format(localeManager.getString(R.string.npres_login_type_other), loginType);
        }
    }
}
