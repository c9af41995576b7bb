package kr.co.callalin.android.sns;

/**
 * A user (a friend) as a sign-in provider lists them.
 */
public class NPAuthUser {
}
