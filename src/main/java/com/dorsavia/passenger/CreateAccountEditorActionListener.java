/*
 * Handles an editor action in a login text field. The create-account action or IME_NULL (as sent
 * for the Enter key) moves focus to the create-account button and consumes the event; any other
 * action returns false so default handling runs.
 */
package com.dorsavia.passenger;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import nl.bizdrive.android.passenger.R;

class CreateAccountEditorActionListener implements TextView.OnEditorActionListener {
	final LoginActivity activity;

	CreateAccountEditorActionListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == R.id.button_login_create_account	|| actionId == EditorInfo.IME_NULL) {
			// Made focusable first, since requestFocus does nothing on a view that cannot take
			// focus.
			this.activity.createAccountButton.setFocusable(true);
			this.activity.createAccountButton.requestFocus();
			return true;
		}
		return false;
	}
}
