package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.network.AccountRequests;

/**
 * Logs the last user in again with the refresh token kept from the previous login (UserAccountManager is
 * LOGGING_IN). A refresh token the server rejects drops the account data.
 */
public class ReloginTask extends AsyncTask<Void, Void, RequestResultEvent> {
    final UserAccountManager manager;

    public ReloginTask(UserAccountManager manager) {
        this.manager = manager;
    }

    @Override
    protected RequestResultEvent doInBackground(Void... args) {
        UserAccount account = manager.getAccount();
        // Without a refresh token no request is made. Null makes finish fall back to the state the
        // account allows.
        if (account == null || !account.hasRefreshToken()) {
            return null;
        }
        LoginTask.Waiter waiter = new LoginTask.Waiter(manager);
        AccountRequests.refreshTokens(account.getRefreshToken(), waiter);
        return waiter.await();
    }

    @Override
    protected void onPostExecute(RequestResultEvent event) {
        // Runs before finish, so finish picks the state and message from the cleared account data.
        if (event != null && AccountRequests.isRefreshTokenRefused(event)) {
            manager.clearAccountData();
        }
        LoginTask.finish(manager, event);
    }
}
