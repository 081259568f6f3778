/*
 * Stores each card from a successful fetch reply through the manager, keeps the earlier default
 * card as default, and posts one new-or-updated event with the IDs stored; an error reply posts an
 * error event instead. Either way the manager is freed at the end.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.CardEvent.TYPE;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.CreditCard;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import nl.bizdrive.android.passenger.R;

import org.json.JSONArray;
import org.json.JSONObject;

import brimedor.AppLog;

class FetchCardsCallback extends ApiCallback {
    final FetchCardsTask task;

    FetchCardsCallback(FetchCardsTask task) {
        this.task = task;
    }

    @Override
    protected void onResponse(RequestResultEvent event) {
        if (event.isError()) {
            EventBus.getDefault().post(new CardEvent(TYPE.ERROR, (Set) null, event.requestId, event.getErrorTextOr(AppController.getInstance().getString(R.string.msg_unknown_error_body))));
        } else {
            Set cardIds = new HashSet();
            JSONArray data = event.response.optJSONArray("cards");
            // A missing or empty "cards" array stores nothing, yet still posts a new-or-updated
            // event with an empty ID set.
            if (!(data == null || data.length() <= 0)) {
                AppLog.logDebug("received " + data.length() + " cards");
                // Holding the manager's monitor keeps other synchronized manager calls out between
                // reading the default and restoring it; the nested synchronized calls re-enter the
                // same lock.
                synchronized (this.task.manager) {
                    // the card the user picked stays the default when the server's cards are stored again
                    CreditCard picked = this.task.manager.getDefaultCard(this.task.account.getId());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject cardJson = data.optJSONObject(i);
                        // A card that fails to store is logged and left out of the ID set; the
                        // rest are still processed.
                        if (this.task.manager.storeCard(cardJson, this.task.account.getId())) {
                            cardIds.add(CreditCard.getIdFromJson(cardJson));
                        } else {
                            AppLog.logWarning("ignoring a failed card update for the card:\n" + cardJson);
                        }
                    }
                    if (picked != null) {
                        this.task.manager.setDefaultCard(picked.getId(), this.task.account.getId());
                    }
                }
            }
            EventBus.getDefault().post(new CardEvent(TYPE.NEW_OR_UPDATED, cardIds, event.requestId, null));
        }
        this.task.manager.signalReady();
    }
}
