/*
 * Defines the integer request codes that the SDK's login, sign-up, agreement, recovery, backup and
 * payment steps use to tell their results apart; the class holds only constants.
 */
package kr.co.callalin.toy.android.ui.constants;

/**
 * RequestCode 관리 Class
 */

public class NXToyRequestCodes {

    /**
     * At 9001, this sits well below the hex series, whose lowest value, 0x9813, is 38931 in
     * decimal.
     */
    public static final int REQUEST_PLAY_SERVICES_RESOLUTION = 9001;

    //NXOneID Email
    public static final int REQ_NXONEID_GET_NPSN_CODE            = 0x9822;
    /**
     * These NXOneID email codes take 0x9822 to 0x9824, which continues the series from 0x9821 used
     * below.
     */
    public static final int REQ_NXONEID_EMAIL_LOGIN              = 0x9823;
    public static final int REQ_NXONEID_EMAIL_SIGNUP             = 0x9824;

    public static final int REQ_DAUM_LOGIN = 0x981C;

    /**
     * The decimal codes from 100000 to 110002 are all above 0x9829 (38953), so they cannot clash
     * with the hex series.
     */
    public static final int REQ_BACKUP_EMAIL_CHECK = 100000; //백업ID 복구 - 로그인
    public static final int REQ_RESTORE_EMAIL_CHECK = 110000;
    public static final int REQ_RESTORE_CHECK = 110001;
    public static final int REQ_RESTORE_COMPLETE = 110002;

    /**
     * 100001 and 100002 follow 100000, and 110001 and 110002 follow 110000, so a new code in
     * either group must take a value not already used.
     */
    public static final int REQ_BACKUP_EMAIL_SUCCESS = 100001;
    public static final int REQ_BACKUP_EMAIL_FAIL = 100002;

    /**
     * Result handlers tell requests apart only by these values, so each code here must stay
     * distinct. The hex codes run from 0x9813 to 0x9829 (0x9818 unused), so a new one can take
     * 0x982A without clashing.
     */
    public static final int REQ_AGREETERM_CODE                  = 0x9814;
    public static final int REQ_ADDITIONAL_AGREETERM_CODE       = 0x9825;
    public static final int REQ_NXCOM_CODE                      = 0x9813;
    public static final int REQ_GETNEXONSN_CODE                 = 0x9817;
    public static final int REQ_LOGINSELECT_CODE                = 0x9815;
    public static final int REQ_NXAUTH_CODE                     = 0x9816;
    public static final int REQ_RECOVERY_NXCOM                  = 0x9819;
    public static final int REQ_RECOVERY_FACEBOOK               = 0x981A;
    public static final int REQ_RECOVERY_GOOGLEPLUS             = 0x981B;

    public static final int REQ_EMAIL_GET_NPSN_CODE             = 0x9821;
    public static final int REQ_SAVE_AGREETERM_CODE             = 0x981F;

    public static final int REQ_EMAIL_LOGIN                     = 0x981D;
    public static final int REQ_EMAIL_SIGNUP                    = 0x981E;
    public static final int REQ_GET_NPSN_CODE                   = 0x9820;

    public static final int REQ_DAUM_CODE                       = 0x9827;

    public static final int REQ_SETTLEMENT_FUND = 0x9826;

    public static final int REQ_GPG_ADDITIONAL_AGREETERM_CODE   = 0x9828;

    /**
     * 0x9829 is currently the highest hex code.
     */
    public static final int REQ_PROVIDER_SIGNIN_CODE            = 0x9829;

}
