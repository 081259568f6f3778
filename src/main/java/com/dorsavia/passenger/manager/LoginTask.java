package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.network.ApiCallback;

import de.greenrobot.event.EventBus;

import nl.bizdrive.android.passenger.R;

import org.json.JSONObject;

/**
 * Logs the user in with the email and password of the manager's account (UserAccountManager is LOGGING_IN).
 */
public class LoginTask extends AsyncTask<Void, Void, RequestResultEvent> {
    final UserAccountManager manager;
    private String deviceId;

    public LoginTask(UserAccountManager manager) {
        this.manager = manager;
    }

    @Override
    protected void onPreExecute() {
        // Read in onPreExecute, on the main thread, before doInBackground needs it.
        deviceId = DeviceManager.getInstance(manager.context).getDeviceId();
    }

    @Override
    protected RequestResultEvent doInBackground(Void... args) {
        UserAccount account = manager.getAccount();
        // Without an account, null makes finish show the generic error and enter LOGGED_OUT.
        if (account == null) {
            return null;
        }
        Waiter waiter = new Waiter(manager);
        AccountRequests.login(account.getEmail(), account.getPassword(), deviceId, waiter);
        return waiter.await();
    }

    @Override
    protected void onPostExecute(RequestResultEvent event) {
        finish(manager, event);
    }

    /**
     * Completes a login, re-login or registration with the server's answer (null when none came in time): stores
     * the tokens and the account, enters LOGGED_IN and posts AppEvent LOGIN; else shows the server's message and
     * goes back to the state the account allows (HAS_ACCESS_TOKEN, HAS_LOGIN_ID or LOGGED_OUT).
     */
    static void finish(UserAccountManager manager, RequestResultEvent event) {
        UserAccount account = manager.getAccount();
        // Success needs an answer without error and an account still present. The account may have
        // been dropped while waiting.
        if (event != null && !event.isError() && account != null) {
            JSONObject response = event.response;
            // Missing tokens become null, and a missing expires_in becomes 0.
            account.setTokens(response.optString("access_token", null), response.optString("refresh_token", null),
                    response.optLong("expires_in", 0));
            account.updateFromJson(response.optJSONObject("account"));
            // The account with its new tokens is stored before the state changes and LOGIN is
            // posted.
            manager.setAccount(account);
            manager.changeState(UserAccountManager.STATE.LOGGED_IN);
            EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.LOGIN));
        } else {
            AppController app = AppController.getInstance();
            String text = event == null ? app.getString(R.string.generic_unexpected_error)
                    : event.getErrorTextOr(app.getString(R.string.msg_unknown_error_body));
            // On failure the state follows the kept data. A refreshable token gives
            // HAS_ACCESS_TOKEN, else an email gives HAS_LOGIN_ID, else LOGGED_OUT.
            manager.changeState(account == null ? UserAccountManager.STATE.LOGGED_OUT
                    : account.isValid(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)
                    ? UserAccountManager.STATE.HAS_ACCESS_TOKEN
                    : account.hasEmail() ? UserAccountManager.STATE.HAS_LOGIN_ID : UserAccountManager.STATE.LOGGED_OUT);
            // -1 when no answer came, since there is no request id to point to.
            app.showAlert(new AlertMessage(app.getString(R.string.dialog_error_title), text, true, 7000,
                    event == null ? -1 : event.requestId));
        }
    }

    /**
     * Hands the result of a request to the task waiting in {@link #await()}.
     */
    static final class Waiter extends ApiCallback {
        final UserAccountManager manager;
        private volatile RequestResultEvent event;

        Waiter(UserAccountManager manager) {
            this.manager = manager;
        }

        @Override
        protected void onResponse(RequestResultEvent result) {
            // Set before signalling, and volatile, so the loop in await sees it once woken.
            event = result;
            manager.signal();
        }

        /** @return the result, null if none came in time */
        RequestResultEvent await() {
            // Loops because a wakeup can come without this waiter's result. waitForSignal
            // returning true ends the wait with null.
            while (event == null) {
                if (manager.waitForSignal()) {
                    return null;
                }
            }
            return event;
        }
    }
}
