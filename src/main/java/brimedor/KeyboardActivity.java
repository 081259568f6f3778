/*
 * Base activity whose subclasses supply the layout, the view setup and a keyboard root view. It
 * shares one Handler with its fragments and can show or hide the soft keyboard. While resumed, a
 * global-layout listener is attached to the keyboard root so isKeyboardHidden can compare that
 * view's height with the window's. onPause detaches the listener, and a flag keeps it from being
 * added twice.
 */
package brimedor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardActivity extends FragmentActivity {
	protected long		startTime;
	/**
	 * Created on the thread that builds the activity, which is the main thread; BaseFragment
	 * reuses this instance.
	 */
	protected Handler	handler	= new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startTime = System.currentTimeMillis();
		AppLog.logDebug(getClass().getName());
		// setContentView must run before initViews so that subclasses can find their views there.
		setContentView(getLayoutResId());
		initViews(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.logDebug(getClass().getName());
		attachKeyboardListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.logDebug(getClass().getName());
		detachKeyboardListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.logDebug(getClass().getName());
	}

	protected abstract int getLayoutResId();

	protected abstract void initViews(Bundle savedInstanceState);

	public void hideCurrentKeyboard() {
		hideKeyboard(getCurrentFocus());
	}

	public void hideKeyboard(View focusedItem) {
		// The soft input mode covers the window's next focus change, while the InputMethodManager
		// call acts on a keyboard already shown. With a null view, only the mode is changed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (focusedItem != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedItem.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void showKeyboard(View focusedItem) {
		// Same split as hideKeyboard: the mode is always set, and the explicit request is made
		// only for a non-null view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		if (focusedItem != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focusedItem, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private ViewGroup									keyboardRoot;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new KeyboardLayoutListener(this);
	/**
	 * True between attach and detach; it keeps the listener from being added twice or removed when
	 * it was never added.
	 */
	private boolean																		keyboardListenerAttached	= false;

	protected abstract int getKeyboardRootId();

	protected void attachKeyboardListener() {
		AppLog.logDebug("");
		if (keyboardListenerAttached) {
			AppLog.logDebug("keyboard listener was already attached");
			return;
		} else {
			// getKeyboardRootId must name a ViewGroup present in the layout set in onCreate.
			keyboardRoot = (ViewGroup) findViewById(getKeyboardRootId());
			keyboardRoot.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
			keyboardListenerAttached = true;
		}
	}

	protected void detachKeyboardListener() {
		AppLog.logDebug("");
		if (keyboardListenerAttached) {
			// removeGlobalOnLayoutListener is the older name of removeOnGlobalLayoutListener.
			keyboardRoot.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
			keyboardListenerAttached = false;
		}
	}

	public boolean isKeyboardHidden() {
		// the root view only outgrows the keyboard root by the window's content offset while no keyboard is shown
		int heightDiff = keyboardRoot.getRootView().getHeight() - keyboardRoot.getHeight();
		int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		if (heightDiff <= contentViewTop) {
			return true;
		} else {
			return false;
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public Handler getHandler() {
		return handler;
	}
}
