package com.callalin.maplem.module;

import android.text.TextWatcher;

/**
 * Besides text edits, tells the caller when input ends: done and force follow what the dialog
 * passes.
 */
public interface KBInputListener extends TextWatcher {
	public void onTextCompleted(boolean done, boolean force);
}
