/*
 * Handles the server's reply to a card-creation request: on success it stores the returned card
 * JSON through the manager and posts a new-or-updated event with its ID, otherwise an error event,
 * then frees the manager for the next queued card task.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.CardEvent.TYPE;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.CreditCard;

import de.greenrobot.event.EventBus;

import java.util.Set;

import nl.bizdrive.android.passenger.R;

class CreateCardCallback extends ApiCallback {
    final CreateCardTask task;

    CreateCardCallback(CreateCardTask task) {
        this.task = task;
    }

    @Override
    protected void onResponse(RequestResultEvent event) {
        if (event.isError()) {
            EventBus.getDefault().post(new CardEvent(TYPE.ERROR, (Set) null, event.requestId, event.getErrorTextOr(AppController.getInstance().getString(R.string.msg_unknown_error_body))));
        } else {
            // storeCard first switches to this account's user, so if another user was recorded
            // meanwhile the store is reset before the card is saved.
            if (this.task.manager.storeCard(event.response, this.task.account.getId())) {
                String cardId = CreditCard.getIdFromJson(event.response);
                EventBus.getDefault().post(new CardEvent(TYPE.NEW_OR_UPDATED, cardId, event.requestId, null));
            } else {
                EventBus.getDefault().post(new CardEvent(TYPE.ERROR, (Set) null, event.requestId, AppController.getInstance().getString(R.string.msg_unknown_error_body)));
            }
        }
        this.task.manager.signalReady();
    }
}
