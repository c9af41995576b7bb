package kr.co.callalin.mdev.android.activity;

import android.app.Activity;

/**
 * The base of the SDK's own activities.
 */
public class NPActivity extends Activity {
}
