/*
 * Handles cards swiped out of the payment list. Each dismissed card is deleted through CardManager
 * when an account and company config exist, then removed from the adapter. The screen is then
 * marked changed and refreshed.
 */
package com.dorsavia.passenger;

import android.view.ViewGroup;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.model.CreditCard;
import com.dorsavia.passenger.model.UserAccount;

class SwipeDismissCallback implements OnDismissCallback {
	final PaymentManagementActivity activity;

	SwipeDismissCallback(PaymentManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
		// Positions arrive in reverse sorted order, so removing one item does not shift the
		// positions still to be processed.
		for (final int position : reverseSortedPositions) {
			// Holds the cards lock, which LoadBookingsTask also takes, while reading and removing
			// the item.
			synchronized(this.activity.cards) {
				final CreditCard item = this.activity.cardAdapter.getItem(position);
				final UserAccount userAccount = UserAccountManager.getInstance(this.activity).getAccount();
				final CompanyConfig config = FleetManager.getInstance(this.activity).getCompanyConfig();
				// Without an account or company config, the card is removed only from the list and
				// no delete request is made.
				if (userAccount != null && config != null) {
					CardManager.getInstance(this.activity, userAccount.getId()).deleteCard(config, userAccount, item.getId());
				}
				this.activity.cardAdapter.remove(item);
				this.activity.cardsChanged = true;
				// The add button and swipe-to-dismiss are turned off before updateCards is called.
				this.activity.addCardButton.setEnabled(false);
				this.activity.cardListView.disableSwipeToDismiss();
				this.activity.updateCards();
			}
		}
	}
}
