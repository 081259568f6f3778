/*
 * Runs one card-fetch request in the background once the manager is acquired and the account still
 * matches the last recorded user, otherwise posting a fetching-failed error with request ID -1 and
 * freeing the manager.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.network.CardService;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.CardEvent.TYPE;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.Set;

import nl.bizdrive.android.passenger.R;

class FetchCardsTask extends AsyncTask<Void, Void, Void> {
    final UserAccount account;
    final CardManager manager;

    FetchCardsTask(CardManager manager, UserAccount account) {
        this.manager = manager;
        this.account = account;
    }

    @Override
    protected Void doInBackground(Void... args) {
        FetchCardsCallback requestCallback = new FetchCardsCallback(this);
        if (!this.manager.awaitReady() && !this.manager.isUserChanged(this.account.getId())) {
            // The company configuration comes from FleetManager for the manager's application
            // context; FetchCardsCallback frees the manager when the reply arrives.
            CardService.fetchCards(FleetManager.getInstance(this.manager.context).getCompanyConfig(), this.account, requestCallback);
        } else {
            EventBus.getDefault().post(new CardEvent(TYPE.ERROR, (Set) null, -1, AppController.getInstance().getString(R.string.payment_message_fetching_cards_failed)));
            this.manager.signalReady();
        }
        return null;
    }
}
