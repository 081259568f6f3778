/*
 * Runs one card-deletion request in the background once the manager is acquired and the account
 * still matches the last recorded user; otherwise it posts a deletion-failed error carrying the
 * card ID with request ID -1.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.network.CardService;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.CardEvent.TYPE;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import nl.bizdrive.android.passenger.R;

class DeleteCardTask extends AsyncTask<Void, Void, Void> {
    final String cardId;
    final CardManager manager;
    final UserAccount account;
    final CompanyConfig companyConfig;

    DeleteCardTask(CardManager manager, String cardId, UserAccount account, CompanyConfig companyConfig) {
        this.manager = manager;
        this.cardId = cardId;
        this.account = account;
        this.companyConfig = companyConfig;
    }

    @Override
    protected Void doInBackground(Void... args) {
        DeleteCardCallback requestCallback = new DeleteCardCallback(this);
        if (!this.manager.awaitReady() && !this.manager.isUserChanged(this.account.getId())) {
            // From here the manager stays busy until DeleteCardCallback's onResponse signals it;
            // later tasks wait in awaitReady, each wait bounded by 1.1 times
            // CNetwork.REQUEST_TIMEOUT_MS.
            CardService.deleteCard(this.companyConfig, this.account, this.cardId, requestCallback);
        } else {
            EventBus.getDefault().post(new CardEvent(TYPE.ERROR, this.cardId, -1, AppController.getInstance().getString(R.string.card_error_failed_to_delete_card)));
            // Frees the manager and wakes one waiter, even when awaitReady timed out without
            // acquiring it.
            this.manager.signalReady();
        }
        return null;
    }
}
