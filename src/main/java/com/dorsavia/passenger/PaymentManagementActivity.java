/*
 * Shows the signed-in user's stored credit cards and returns one card id to the caller under the
 * "ac_token" extra. onResume starts LoadBookingsTask to refill the list and asks CardManager to
 * fetch the cards from the server. A CardEvent, or a card added in AddCardActivity, starts another
 * reload. LoadBookingsTask reads isClosing on its background thread and calls onCardsLoaded, which
 * turns on swiping, and SwipeDismissCallback calls updateCards after removing a row. Tapping a
 * card makes it the default and finishes with its id; cancel or back returns the current default
 * only if a card was added, otherwise RESULT_CANCELED.
 */
package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.CreditCard;
import com.dorsavia.passenger.model.UserAccount;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import java.util.ArrayList;
import java.util.List;

import nl.bizdrive.android.passenger.R;

import brimedor.AppLog;

/**
 * Lists the user's credit cards: pick one (it becomes the default and is returned as "ac_token"),
 * swipe one away to delete it, or add a new one.
 */
public class PaymentManagementActivity extends PassengerBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The adapter is built on this same list object, so whatever fills this list is what the rows
     * show.
     */
    final List<CreditCard> cards = new ArrayList<>();
    ArrayAdapter<CreditCard> cardAdapter;
    DynamicListView cardListView;
    View emptyView;
    View addCardButton;
    /**
     * Set in onActivityResult when AddCardActivity reports a new card; close() then returns the
     * default card instead of cancelling.
     */
    boolean cardsChanged = false;
    /**
     * volatile because isClosing is read on LoadBookingsTask's background thread while close and
     * finishWith set it on the main thread.
     */
    private volatile boolean closing = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_payment_management;
    }

    @Override
    protected int getKeyboardRootId() {
        return R.id.root_layout_payment_management_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        findViewById(R.id.button_cancel).setOnClickListener(this);
        addCardButton = findViewById(R.id.button_payment_management_add_card);
        addCardButton.setOnClickListener(this);
        emptyView = findViewById(R.id.text_payment_management_empty);
        cardListView = (DynamicListView) findViewById(R.id.list_payment_management_cards);
        // Each row is the TextView of list_item_card showing the card's display name with its icon
        // on the left.
        cardAdapter = new ArrayAdapter<CreditCard>(this, R.layout.list_item_card, cards) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                CreditCard card = getItem(position);
                row.setText(card.getDisplayName());
                row.setCompoundDrawablesWithIntrinsicBounds(card.getIconResId(), 0, 0, 0);
                return row;
            }
        };
        cardListView.setAdapter(cardAdapter);
        cardListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored cards are loaded first; the server fetch below answers later with a
        // CardEvent.
        reloadCards();
        // ask the server for the current cards, the CardEvent reloads the list
        UserAccount user = UserAccountManager.getInstance(this).getAccount();
        // Without a signed-in account no fetch is made and only the stored cards are loaded.
        if (user != null) {
            CardManager.getInstance(this, user.getId()).fetchCards(getFleetCache(), user);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                close();
                break;
            case R.id.button_payment_management_add_card:
                // 533 is the request code that onActivityResult matches to recognise the add-card
                // result.
                startActivityForResult(new Intent(this, AddCardActivity.class), 533);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CreditCard card;
        // The item is read while holding the lock of the cards list.
        synchronized (cards) {
            card = cardAdapter.getItem(position);
        }
        UserAccount user = UserAccountManager.getInstance(this).getAccount();
        // If either the card or the account is null the tap is ignored and the screen stays open.
        if (card != null && user != null) {
            // Marks the picked card as the default first, then returns its id to the caller.
            CardManager.getInstance(this, user.getId()).setDefaultCard(card.getId(), user.getId());
            finishWith(card.getId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result carrying an "ac_token" extra counts; a cancelled add leaves
        // cardsChanged and the list untouched.
        if (requestCode == 533 && resultCode == RESULT_OK && data != null && data.hasExtra("ac_token")) {
            AppLog.logDebug("card added: " + data.getStringExtra("ac_token"));
            cardsChanged = true;
            reloadCards();
        }
    }

    public void onEventMainThread(CardEvent event) {
        AppLog.logDebug("Received CardEvent: " + event.type);
        // Only errors that carry a message raise an alert, but every CardEvent, error or not, ends
        // in a reload.
        if (event.type == CardEvent.TYPE.ERROR && event.message != null) {
            AppController.getInstance().showAlert(new AlertMessage(
                    getLocalizedString(R.string.dialog_error_title), event.message, true, 3500, event.requestId));
        }
        reloadCards();
    }

    /**
     * @return true once the screen is being left; read by LoadBookingsTask on its background thread
     */
    boolean isClosing() {
        // Also true when the activity finishes by some path other than close or finishWith.
        return closing || isFinishing();
    }

    /**
     * Called by LoadBookingsTask when the list holds the stored cards again.
     */
    void onCardsLoaded() {
        hideBusySpinner();
        addCardButton.setEnabled(true);
        // Swiping is enabled only after a load, with a new SwipeDismissCallback on each load.
        cardListView.enableSwipeToDismiss(new SwipeDismissCallback(this));
    }

    /**
     * Called by SwipeDismissCallback after a card was removed from the list; its deletion is in progress.
     */
    void updateCards() {
        // The empty text shows once the last card is swiped away; the spinner then stays until the
        // next onCardsLoaded hides it.
        emptyView.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
        showBusySpinner();
    }

    private void reloadCards() {
        new LoadBookingsTask(this).execute();
    }

    /**
     * Leaves without a pick; after changes the caller gets the current default card.
     */
    private void close() {
        // Example: a card was added and the default is card c1, so the caller gets RESULT_OK with
        // "ac_token" = c1's id; with no added card, or no default, the result is RESULT_CANCELED.
        CreditCard card = null;
        UserAccount user = UserAccountManager.getInstance(this).getAccount();
        if (cardsChanged && user != null) {
            card = CardManager.getInstance(this, user.getId()).getDefaultCard(user.getId());
        }
        if (card != null) {
            finishWith(card.getId());
        } else {
            // closing is set before finish so the background task stops treating the screen as
            // open.
            closing = true;
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private void finishWith(String cardId) {
        closing = true;
        setResult(RESULT_OK, new Intent().putExtra("ac_token", cardId));
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
