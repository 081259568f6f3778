/*
 * Loads the signed-in user's credit cards off the UI thread, then refreshes the payment screen's
 * list with them. doInBackground delegates to loadCards, and onPostExecute runs showCards on the
 * UI thread.
 */
package com.dorsavia.passenger;

import android.os.AsyncTask;
import android.view.View;

import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.CreditCard;
import com.dorsavia.passenger.model.UserAccount;

import java.util.List;

import brimedor.AppLog;

class LoadBookingsTask extends AsyncTask<Void, Void, Void> {
	final PaymentManagementActivity activity;
	private List<CreditCard> cards;
	/**
	 * Stays false when there is no account or the activity is closing, which makes showCards skip
	 * the list update.
	 */
	private boolean loaded = false;

	LoadBookingsTask(PaymentManagementActivity activity) {
		this.activity = activity;
	}

	protected Void loadCards(Void... params) {
		final UserAccount userAccount = UserAccountManager.getInstance(this.activity).getAccount();
		if (userAccount != null && !this.activity.isClosing()) {
			this.cards = CardManager.getInstance(this.activity, userAccount.getId()).getCards(userAccount.getId());
			this.loaded = true;
		}
		return null;
	}

	protected void showCards(Void result) {
		if (this.loaded) {
			// Replaces the list contents while holding the cards lock, which SwipeDismissCallback
			// also takes when it removes items.
			synchronized (this.activity.cards) {
				this.activity.cards.clear();
				this.activity.cards.addAll(this.cards);
				this.activity.cardAdapter.notifyDataSetChanged();
				// The empty view is shown only when the new list holds no cards.
				if (this.activity.cards.size() > 0) {
					this.activity.emptyView.setVisibility(View.GONE);
				} else {
					this.activity.emptyView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			AppLog.logError("failed");
		}
		// Called in both branches, so the activity learns that loading has ended even when no
		// cards were fetched.
		this.activity.onCardsLoaded();
	}

	@Override
	protected void onPostExecute(Void result) {
		showCards(result);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return loadCards(params);
	}
}
