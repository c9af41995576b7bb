/*
 * A bottom-anchored dialog with no title, a transparent background and a single text field. It
 * forces the soft keyboard open and reports edits and the end of input to a KBInputListener. Text
 * changes reach the listener as a TextWatcher until the dialog stops. The Done action or the back
 * key goes through onTextCompleted, which marks completion, may dismiss the dialog, then tells the
 * listener. A dismiss without that mark, such as a touch outside, reports (false, true) instead.
 */
package com.callalin.maplem.module;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class KBDialog extends Dialog {
	private final KBInputListener listener;
	/**
	 * Set in onTextCompleted before its dismiss, so dismiss does not report a second, forced
	 * result.
	 */
	private boolean         textCompleted = false;
	/**
	 * When true, any completion closes the dialog; when false, only the back key does.
	 */
	private boolean 		doneClose = false;
	public final KBView v;
	public KBDialog(Context context, KBInputListener listener, Point pos, String text, boolean doneClose) {
		super(context);
		super.getWindow().setGravity(Gravity.BOTTOM);
		// requestFeature must come before setContentView, which the framework enforces.
		super.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The keyboard shows when the dialog opens, and the window resizes to make room for it.
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
		super.getWindow().setBackgroundDrawable(drawable);
		this.listener = listener;
		setCanceledOnTouchOutside(true);

		v = new KBView(context);
		v.addTextChangedListener(this.listener);

		super.setContentView(v);

		v.setFocusableInTouchMode(true);
		v.setFocusable(true);
		v.setWillNotDraw(true);

		v.setCursorVisible(false);
		v.setBackgroundColor(Color.WHITE);
		v.setTextColor(Color.rgb(0, 0, 0));
		v.setText(text);
		v.SetOption();
		this.doneClose = doneClose;
		// Removes the dimming of the screen behind the dialog.
		super.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	public void show() {
		super.show();
		InputMethodManager imm = (InputMethodManager)super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if( imm != null ) {
			// Forces the keyboard up, then focuses the field once the dialog is shown.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		}
		v.requestFocus();
	}

	@Override
	public void dismiss() {
		InputMethodManager imm = (InputMethodManager)super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if( imm != null ) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		// For example, a touch outside the dialog leaves textCompleted false, so the listener gets
		// (false, true) before the dialog closes.
		if(!this.textCompleted) { this.listener.onTextCompleted(false, true); }

		super.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The listener is detached on stop, so text changes after that are not reported.
		v.removeTextChangedListener(this.listener);
	}

	public void setText(String str) {
		v.setText(str);
		// Puts the caret at the end: for "abc" the selection becomes 3.
		v.setSelection(str.length());
	}

	/**
	 * If doneClose is false, the Done action (actionId IME_ACTION_DONE) keeps the dialog open,
	 * while back (KEYCODE_BACK) closes it; either way the listener is called after any dismiss.
	 */
	private void onTextCompleted(boolean done, boolean force, int actionId) {
		textCompleted = true;
		if(doneClose){
			this.dismiss();
		}
		else
		{
			if(actionId == KeyEvent.KEYCODE_BACK)
			{
				this.dismiss();
			}
		}
		this.listener.onTextCompleted(done, force);
	}

	private class KBView extends EditText implements TextView.OnEditorActionListener {
		public KBView(Context context) {
			super(context);
			
			this.setOnEditorActionListener(this);
		}
		
		public void SetOption(){
			// Single-line text with no suggestions, a Done action, and no fullscreen extract
			// editor.
			setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		}

		/**
		 * Catches back before the keyboard handles it, reports (true, true) and consumes the key,
		 * so the default back handling does not run.
		 */
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// KEYCODE_BACK 처리
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				KBDialog.this.onTextCompleted(true, true, keyCode);
				return true;
			}

			return super.onKeyPreIme(keyCode, event);
		}
		
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Acts only on a null event or key-up, so one press does not report twice. It always
			// returns true to consume the action.
			if( event == null || event.getAction() == KeyEvent.ACTION_UP ) {
				KBDialog.this.onTextCompleted(true, false, actionId);
			}
			
			return true;
		}
	}
}
