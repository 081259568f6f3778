package com.dorsavia.passenger;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import nl.bizdrive.android.passenger.R;

/**
 * Starts a login when the sign-in editor action or the enter key is triggered.
 *
 * @see LoginActivity
 */
class LoginEditorActionListener implements TextView.OnEditorActionListener {

    final LoginActivity activity;

    LoginEditorActionListener(final LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
        // IME_NULL is the id reported for the enter key, so pressing enter starts a login just
        // like the sign-in action.
        if (id == R.id.button_login_sign_in || id == EditorInfo.IME_NULL) {
            activity.onAction(LoginActivity.ACTION.LOGIN, null);
            // Returning true consumes the action. Other actions return false and keep their
            // default handling.
            return true;
        }
        return false;
    }

}
