/*
 * Dialog for changing the password. newInstance stores the email, the old password and the reLogin
 * flag in the arguments, and initViews hides the old-password field when one was given. On OK the
 * inputs are checked in order: old present, new present, new differs from old, confirmation
 * matches. The first failure marks its field and keeps the dialog open. When all checks pass,
 * UserAccountManager.changePassword gets the email, both passwords and the flag; the keyboard is
 * then hidden and the dialog dismissed, which also happens on cancel.
 */
package com.dorsavia.passenger.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dorsavia.passenger.manager.UserAccountManager;

import nl.bizdrive.android.passenger.R;

import brimedor.BaseDialogFragment;
import brimedor.KeyboardActivity;

/**
 * Asks for the old and the new password (twice) and sends a password change request.
 * With a known old (temporary) password, only the new one is asked.
 */
public class ChangePasswordDialog extends BaseDialogFragment implements View.OnClickListener {

    private EditText oldInput;
    private EditText newInput;
    private EditText confirmInput;

    public static ChangePasswordDialog newInstance(String email, String oldPassword, boolean reLogin) {
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("old_password", oldPassword);
        // The reLogin flag is stored under "is_logout" and read back under the same key in
        // onClick.
        args.putBoolean("is_logout", reLogin);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    protected boolean keepOpenOnTouchOutside() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_change_password;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        oldInput = (EditText) findView(R.id.input_change_password_old);
        newInput = (EditText) findView(R.id.input_change_password_new);
        confirmInput = (EditText) findView(R.id.input_change_password_confirm);
        String oldPassword = getArguments().getString("old_password");
        // A preset old password still fills the hidden field, so onClick reads it the same way as
        // typed input.
        if (!TextUtils.isEmpty(oldPassword)) {
            oldInput.setText(oldPassword);
            oldInput.setVisibility(View.GONE);
        }
        findView(R.id.button_change_password_ok).setOnClickListener(this);
        findView(R.id.button_change_password_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other click, such as cancel, skips the checks and only hides the keyboard and
        // dismisses.
        if (v.getId() == R.id.button_change_password_ok) {
            String oldPassword = oldInput.getText().toString();
            String newPassword = newInput.getText().toString();
            if (TextUtils.isEmpty(oldPassword)) {
                showError(oldInput, R.string.change_password_error_old_missing);
                return;
            } else if (TextUtils.isEmpty(newPassword)) {
                showError(newInput, R.string.change_password_error_new_missing);
                return;
            } else if (newPassword.equals(oldPassword)) {
                showError(newInput, R.string.change_password_error_unchanged);
                return;
            } else if (!newPassword.equals(confirmInput.getText().toString())) {
                showError(confirmInput, R.string.change_password_error_mismatch);
                return;
            }
            UserAccountManager.getInstance(getActivity()).changePassword(getArguments().getString("email"),
                    oldPassword, newPassword, getArguments().getBoolean("is_logout"));
        }
        ((KeyboardActivity) getActivity()).hideKeyboard(v);
        dismiss();
    }

    /**
     * Shows the message on the field and focuses it; the caller then returns, so the dialog stays
     * open.
     */
    private void showError(EditText input, int messageId) {
        input.setError(getString(messageId));
        input.requestFocus();
    }
}
