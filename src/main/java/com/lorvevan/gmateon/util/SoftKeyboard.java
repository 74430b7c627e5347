package com.lorvevan.gmateon.util;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Tells when the soft keyboard opens for an EditText of the layout and when it closes. A field
 * that gains focus, or is tapped again, opens it; the field losing focus, its Done action, or the
 * window growing back after the keyboard had taken space closes it. Callbacks run on the UI
 * thread, once per change.
 */
public class SoftKeyboard implements View.OnFocusChangeListener, View.OnClickListener,
		TextView.OnEditorActionListener, ViewTreeObserver.OnGlobalLayoutListener {

	private final ViewGroup layout;
	private final InputMethodManager im;
	private SoftKeyboardChanged callback;
	private boolean isKeyboardShow = false;
	private boolean keyboardTookSpace = false;

	public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
		this.layout = layout;
		this.im = im;
		watchEditTexts(layout);
		layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
		this.callback = callback;
	}

	public void unRegisterSoftKeyboardCallback() {
		callback = null;
		layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	private void watchEditTexts(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof EditText) {
				child.setOnFocusChangeListener(this);
				child.setOnClickListener(this);
				((EditText) child).setOnEditorActionListener(this);
			} else if (child instanceof ViewGroup) {
				watchEditTexts((ViewGroup) child);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
			show();
		else
			hide();
	}

	@Override
	public void onClick(View v) {
		show();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId != EditorInfo.IME_ACTION_DONE)
			return false;
		im.hideSoftInputFromWindow(v.getWindowToken(), 0);
		hide();
		return true;
	}

	/**
	 * While the keyboard is up, notes when it covers a quarter of the window or more; the window
	 * growing back afterwards means it was closed (for example with the Back key).
	 */
	@Override
	public void onGlobalLayout() {
		if (!isKeyboardShow)
			return;
		Rect r = new Rect();
		layout.getWindowVisibleDisplayFrame(r);
		int rootHeight = layout.getRootView().getHeight();
		if (rootHeight - r.bottom > rootHeight / 4)
			keyboardTookSpace = true;
		else if (keyboardTookSpace)
			hide();
	}

	private void show() {
		if (isKeyboardShow)
			return;
		isKeyboardShow = true;
		keyboardTookSpace = false;
		if (callback != null)
			callback.onSoftKeyboardShow();
	}

	private void hide() {
		if (!isKeyboardShow)
			return;
		isKeyboardShow = false;
		keyboardTookSpace = false;
		if (callback != null)
			callback.onSoftKeyboardHide();
	}

	public interface SoftKeyboardChanged {
		void onSoftKeyboardHide();
		void onSoftKeyboardShow();
	}
}
