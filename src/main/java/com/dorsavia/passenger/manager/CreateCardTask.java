/*
 * Runs one card-creation request off the main thread, posting the card only after the manager is
 * acquired and the account still matches the last recorded user; otherwise it reports a creation
 * failure. The request's callback, not this task, releases the manager once the reply arrives.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.network.CardService;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.CardEvent.TYPE;
import com.dorsavia.passenger.model.CardCallback;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.Set;

import nl.bizdrive.android.passenger.R;

class CreateCardTask extends AsyncTask<Void, Void, Void> {
    final CardManager manager;
    final UserAccount account;
    final CompanyConfig companyConfig;
    final CardCallback cardData;

    CreateCardTask(CardManager manager, UserAccount account, CompanyConfig companyConfig, CardCallback cardData) {
        this.manager = manager;
        this.account = account;
        this.companyConfig = companyConfig;
        this.cardData = cardData;
    }

    @Override
    protected Void doInBackground(Void... args) {
        CreateCardCallback requestCallback = new CreateCardCallback(this);
        // awaitReady returns false once acquired; a timeout or an interrupt gives true and skips
        // the request.
        if (!this.manager.awaitReady() && !this.manager.isUserChanged(this.account.getId())) {
            CardService.postCard(this.companyConfig, this.account, this.cardData, requestCallback);
        } else {
            // -1 is passed as the request ID because no request was sent.
            EventBus.getDefault().post(new CardEvent(TYPE.ERROR, (Set) null, -1, AppController.getInstance().getString(R.string.payment_message_creating_card_failed)));
            this.manager.signalReady();
        }
        return null;
    }
}
