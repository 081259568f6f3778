/*
 * Registers the manager's account on a background thread, which blocks on a LoginTask.Waiter until
 * the server answers or the wait gives up. The answer, or null, is then handed on the UI thread to
 * LoginTask.finish, the completion step shared with login and re-login.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.network.AccountRequests;

/**
 * Registers the manager's account (made by UserAccountManager.createAccount) and logs it in with the tokens of the
 * answer.
 */
public class AccountCreationTask extends AsyncTask<Void, Void, RequestResultEvent> {
    final UserAccountManager manager;

    public AccountCreationTask(UserAccountManager manager) {
        this.manager = manager;
    }

    @Override
    protected RequestResultEvent doInBackground(Void... args) {
        UserAccount account = manager.getAccount();
        // With no account nothing is sent, and the null result makes finish show the generic error
        // and reset the state.
        if (account == null) {
            return null;
        }
        LoginTask.Waiter waiter = new LoginTask.Waiter(manager);
        AccountRequests.createAccount(account, waiter);
        return waiter.await();
    }

    @Override
    protected void onPostExecute(RequestResultEvent event) {
        LoginTask.finish(manager, event);
    }
}
