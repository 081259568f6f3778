/*
 * Handles the server's reply to a password change request. On success it either logs in again with
 * the stored credentials or shows a confirmation alert, and in both cases posts a
 * PASSWORD_CHANGE_SUCCESSFUL event. On error it shows the server's error text, or a generic
 * unknown-error message when none is given.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AlertMessage;

import de.greenrobot.event.EventBus;

import nl.bizdrive.android.passenger.R;

class PasswordChangeCallback extends ApiCallback {

    /**
     * The email and password are kept only for the reLogin path, which passes them to
     * manager.login once the change succeeds.
     */
    final String email, password;
    final boolean reLogin;
    final UserAccountManager manager;

    PasswordChangeCallback(UserAccountManager manager,
                           boolean reLogin, String email, String password){
        this.manager = manager;
        this.reLogin = reLogin;
        this.email = email;
        this.password = password;
    }

    @Override
    protected void onResponse(final RequestResultEvent res) {

        if( !res.isError() ) {

            // When reLogin is set, the confirmation alert is skipped and login is called with the
            // stored email and password instead.
            if(this.reLogin){
                this.manager.login(this.email, this.password);
            }else {
                String msg = AppController.getInstance().getString(R.string.password_change_successful);

                AppController.getInstance().showAlert(new AlertMessage(
                        AppController.getInstance().getString(R.string.title_attention),
                        msg, false, -1, res.requestId));
            }

            // Posted after either branch, so listeners learn of the change whether or not a
            // re-login was started.
            EventBus.getDefault().post(
                    new AppEvent(AppEvent.TYPE.PASSWORD_CHANGE_SUCCESSFUL));
        }else{
            // The localized unknown-error body is the fallback for replies that carry no error
            // text.
            String errorText = res.getErrorTextOr(
                    AppController.getInstance().getString(R.string.msg_unknown_error_body));

            AppController.getInstance().showAlert(new AlertMessage(null,
                    errorText, true, 3500, res.requestId));
        }
    }
}
