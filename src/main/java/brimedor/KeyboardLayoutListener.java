/*
 * Global-layout listener, added by KeyboardActivity while it is resumed, that calls
 * isKeyboardHidden on each layout pass of the watched root.
 */
package brimedor;

import android.view.ViewTreeObserver;

class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final KeyboardActivity	activity;

	KeyboardLayoutListener(KeyboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		if (activity.isKeyboardHidden()) {
		}
	}
}
