/*
 * Defines the shared base for social-login providers. Each subclass supplies token lookup, login,
 * logout, connection checks, user info and paged friend fetching, and reports results to listener
 * callbacks as a code, a message and a Bundle keyed by the KEY_ constants. The base class adds a
 * loop that gathers every friends page into one list, a lazily created preferences store, and a
 * friend limit that depends on the app's package. Subclasses receive a context at construction and
 * the base uses it for preferences and the package lookup.
 */
package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;

import java.util.ArrayList;
import java.util.List;

public abstract class NPAuthPlugin {
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_OTHER = 2;
    public static final int GENDER_NONE = 3;

    /**
     * Bundle keys used in listener results; KEY_NAME holds "KEY_PERSON_NAME", not "KEY_NAME", so
     * read and write that entry through the constant rather than a literal.
     */
    public static final String KEY_TOY_RESULT = "toyresult";
    public static final String KEY_LEGACY_AUTH_INFO = "legacy_auth_info_for_email_and_arena";
    public static final String KEY_ACCOUNTNAME = "KEY_ACCOUNTNAME";
    public static final String KEY_ACCESSTOKEN = "KEY_ACCESSTOKEN";
    public static final String KEY_SECRETTOKEN = "KEY_SECRETTOKEN";
    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_BIRTHDAY = "KEY_BIRTHDAY";
    public static final String KEY_EMAIL = "KEY_EMAIL";
    public static final String KEY_PICTURE_URL = "KEY_PICTURE_URL";
    public static final String KEY_GENDER = "KEY_GENDER";
    public static final String KEY_SNS_NAME = "KEY_SNS_NAME";
    public static final String KEY_NAME = "KEY_PERSON_NAME";
    public static final String KEY_LASTNAME = "KEY_LASTNAME";
    public static final String KEY_MIDDLENAME = "KEY_MIDDLENAME";
    public static final String KEY_FIRSTNAME = "KEY_FIRSTNAME";
    public static final String KEY_AGERANGE_MIN = "KEY_AGERANGE_MIN";
    public static final String KEY_AGERANGE_MAX = "KEY_AGERANGE_MAX";
    public static final String KEY_HAS_NEXT = "KEY_HAS_NEXT";

    public static final String KEY_ACH_ID = "KEY_ACH_ID";
    public static final String KEY_ACH_STATE = "KEY_ACH_STATE";
    public static final String KEY_ACH_LIST = "KEY_ACH_LIST";
    public static final String KEY_ACH_NAME = "KEY_ACH_NAME";
    public static final String KEY_ACH_TYPE = "KEY_ACH_TYPE";
    public static final String KEY_ACH_TOTAL_STEP = "KEY_ACH_TOTAL_STEP";
    public static final String KEY_ACH_CUR_STEP = "KEY_ACH_CUR_STEP";
    public static final String KEY_PLAYER_SCORE = "KEY_PLAYER_SCORE";

    public static final String KEY_POST_ID = "KEY_POST_ID";
    public static final String KEY_URL = "KEY_URL";
    public static final String KEY_FRIENDS_IDS_JSON = "KEY_FRIENDS_IDS_JSON";
    public static final String KEY_FRIENDS_JSON = "KEY_FRIENDS_JSON";


    public static final String KEY_PLAYER_STATS = "KEY_PLAYER_STATS";
    public static final String KEY_FB_BIZ_TOKEN = "KEY_FB_BIZ_TOKEN";

    /**
     * Plugin result codes, separate from the NXToyErrorCode values; NXPAmazon reports
     * CODE_NOT_SUPPORT from its friends calls.
     */
    public static final int CODE_NOT_SUPPORT = 90200;
    public static final int CODE_USER_CANCEL = 90201;
    public static final int CODE_UNKNOWN_ERROR = 90202;
    public static final int CODE_INVITE_FAIL = 90203;

    /**
     * Set by setExtraData and kept for subclasses to read.
     */
    protected String extraData;
    protected Context applicationContext;

    /**
     * Created on first use by getPref; access it through that method, not directly.
     */
    private SharedPreferences pref;

    public abstract void getAccessToken(Context context, NPAuthListener listener);

    public abstract void isConnect(Context context, NPAuthListener listener);

    public abstract boolean isConnected();

    public abstract void logout(Context context, NPAuthListener listener);

    public abstract void login(Activity activity, NPAuthListener listener);

    public abstract void getFriends(Context context, boolean cont, NPAuthFriendsListener listener);

    public abstract int getProviderCode();

    public abstract String getServiceName();

    /**
     * The context is stored as given, and getPref and getFriendLimitCount call methods on it, so
     * it must not be null.
     */
    public NPAuthPlugin(Context context) {
        this.applicationContext = context;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public abstract void getUserInfo(Context context, NPAuthListener listener);

    /**
     * Defaults to true; NXPAmazon overrides it to return false.
     */
    public boolean needToLinkMemIdToNpsn() {
        return true;
    }

    public boolean supportSocialConnectWithGuest() {
        return false;
    }

    /**
     * Reports all friends in one callback by calling getFriends with cont=false and then, while
     * hasNext is true, again with cont=true, reusing the same anonymous listener so every page is
     * added to one userList. For example, a page of 3 with hasNext true followed by a page of 2
     * with hasNext false yields a single SUCCESS callback with 5 users. A failure code on any page
     * ends the loop and is passed on with a null list, so pages already gathered are dropped.
     */
    public void getFriendsAll(final Context context, final NPAuthFriendsListener listener) {
        final ArrayList<NPAuthUser> userList = new ArrayList<NPAuthUser>();
        final int CODE_SUCCESS = NXToyErrorCode.SUCCESS.getCode();
        getFriends(context, false, new NPAuthFriendsListener() {
            @Override
            public void onResult(int resultCode, @Nullable String desc, boolean hasNext, @Nullable List<NPAuthUser> list) {
                if (resultCode != CODE_SUCCESS) {
                    listener.onResult(resultCode, desc, false, null);
                    return;
                }
                // A null or empty page adds nothing, but the loop still follows hasNext.
                if (null != list && !list.isEmpty()) {
                    userList.addAll(list);
                }

                if (hasNext) {
                    getFriends(context, true, this);
                } else {
                    listener.onResult(CODE_SUCCESS, "", false, userList);
                }
            }
        });
    }

    /**
     * Opens the "NPSNSPref" private preferences on first call; the re-check inside the class-wide
     * lock stops two concurrent first calls from each assigning it.
     */
    protected SharedPreferences getPref() {
        if (null == pref) {
            synchronized (NPAuthPlugin.class) {
                if (null == pref) {
                    pref = applicationContext.getSharedPreferences("NPSNSPref", Context.MODE_PRIVATE);
                }
            }
        }
        return pref;
    }

    /**
     * Every call returns a fresh editor, so changes must be applied or committed on that same
     * editor.
     */
    protected SharedPreferences.Editor getEditor() {
        return getPref().edit();
    }

    /**
     * Returns 10 when the running app's package matches the sample package name and 100 for any
     * other package.
     */
    protected int getFriendLimitCount() {
        if (TextUtils.equals("com.callalin.platform.sdk.sample", applicationContext.getPackageName())) {
            return 10;
        }
        return 100;
    }
}
