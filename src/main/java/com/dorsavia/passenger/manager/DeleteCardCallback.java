/*
 * Handles the reply to a card-deletion request: a server error or a card not found locally becomes
 * an error event carrying the card ID, a successful removal a deleted event, and every path then
 * frees the manager.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.CardEvent.TYPE;
import com.dorsavia.passenger.event.RequestResultEvent;

import de.greenrobot.event.EventBus;

import nl.bizdrive.android.passenger.R;

class DeleteCardCallback extends ApiCallback {
    final DeleteCardTask task;

    DeleteCardCallback(DeleteCardTask task) {
        this.task = task;
    }

    @Override
    protected void onResponse(RequestResultEvent event) {
        if (event.isError()) {
            EventBus.getDefault().post(new CardEvent(TYPE.ERROR, this.task.cardId, event.requestId, event.getErrorTextOr(AppController.getInstance().getString(R.string.msg_unknown_error_body))));
        } else if (this.task.manager.removeCard(this.task.cardId, this.task.account.getId())) {
            EventBus.getDefault().post(new CardEvent(TYPE.DELETED, this.task.cardId, event.requestId, null));
        } else {
            EventBus.getDefault().post(new CardEvent(TYPE.ERROR, this.task.cardId, event.requestId, AppController.getInstance().getString(R.string.card_error_failed_to_delete_card)));
        }
        this.task.manager.signalReady();
    }
}
