package com.dorsavia.passenger.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.util.ErrorLogger;
import com.dorsavia.passenger.model.CardCallback;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.model.CreditCard;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.storage.CreditCardStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import brimedor.AppLog;
import brimedor.EncryptedPreferences;
import brimedor.SecureStorage;

/**
 * Manages reading, storing, fetching and posting credit cards.
 * It holds the card store and keeps the card operations (add, delete, fetch)
 * running one at a time: each task waits until the previous one has signalled
 * before it sends its request.
 */
public class CardManager {

    /**
     * Instance of the card manager
     */
    private static volatile CardManager instance = null;

    /**
     * The context (prefers application context)
     */
    Context context = null;

    /**
     * ready is true while no card request is in flight. It is only read or changed under lock, and
     * condition is signalled each time it goes back to true.
     */
    protected final Lock lock = new ReentrantLock();
    protected final Condition condition = lock.newCondition();
    private volatile boolean ready = true;

    /**
     * The encrypted preferences
     */
    private EncryptedPreferences prefs;

    /**
     * Instance of the card store
     */
    private CreditCardStore cardStore;


    /**
     * The order matters: prefs must exist before loadOrCreateKey reads it, and cardStore must
     * exist before switchUser resets it.
     */
    private CardManager(Context context, String userId) {
        this.context = context.getApplicationContext();
        SecureStorage storage = SecureStorage.getInstance(this.context);
        this.prefs = new EncryptedPreferences(this.context, storage, "k");
        this.cardStore = CreditCardStore.getInstance(this.context, loadOrCreateKey(storage));
        // check if the user changed and update accordingly
        switchUser(userId);
    }

    /**
     * Loads the encryption key if it was found in the preferences, or generates a new key.
     *
     * @param storage the {@link SecureStorage} needed for generating a new key, if it's the case
     * @return the encryption key
     */
    private String loadOrCreateKey(SecureStorage storage) {
        // The stored key is reused across launches. A new one is generated and saved only when
        // none is stored or it is empty.
        String key = this.prefs.getString(CPrefKeys.NORMAL.getKeyStr(), null);
        if (TextUtils.isEmpty(key)) {
            AppLog.logDebug("not found, generating a new");
            key = storage.randomString(32);
            this.prefs.newEditor().putString(CPrefKeys.NORMAL.getKeyStr(), key).commit();
        }
        return key;
    }
    
    /**
     * ctx is used only by the first call that creates the instance. Every call still runs
     * switchUser, which clears the store when userId differs from the last stored user.
     */
    public static CardManager getInstance(Context ctx, String userId) {
        if (instance == null) {
            synchronized (CardManager.class) {
                if (instance == null) {
                    instance = new CardManager(ctx, userId);
                }
            }
        }
        instance.switchUser(userId);
        return instance;
    }

    /**
     * Switches first, so a card for a new user lands in a freshly cleared store rather than beside
     * the previous user's cards.
     */
    synchronized boolean storeCard(JSONObject cardJson, String userId) {
        switchUser(userId);
        return this.cardStore.upsertFromJson(cardJson);
    }

    public synchronized boolean setDefaultCard(String cardId, String userId) {
        switchUser(userId);
        return this.cardStore.setDefault(cardId);
    }

    /**
     * Reads never switch users. A changed or empty user gets null here, or an empty list in
     * getCards, and the stored cards are left untouched.
     */
    public synchronized CreditCard getDefaultCard(String userId) {
        if (isUserChanged(userId)) {
            return null;
        }
        return this.cardStore.getDefault();
    }

    public synchronized List getCards(String userId) {
        if (isUserChanged(userId)) {
            return new ArrayList();
        }
        return this.cardStore.getAll();
    }

    public synchronized CreditCard getCardById(String cardId, String userId) {
        if (isUserChanged(userId)) {
            return null;
        }
        return this.cardStore.getById(cardId);
    }

    /**
     * Removes the card from the database if found.
     *
     * @param id the ID of the card to be removed.
     * @param userId the current user ID
     * @return true if the card was found (and removed!), false otherwise or if the user changed.
     */
    final synchronized boolean removeCard(String id, String userId) {
        // When the user changed, switchUser has already cleared the store, so there is nothing
        // left to remove.
        if (switchUser(userId)) {
            return false;
        }
        return this.cardStore.remove(id);
    }

    /**
     * Clears all the cards in the store.
     */
    public synchronized void clearCards() {
        if (this.cardStore != null) {
            // The store is reset with the same stored key, so it stays readable afterwards.
            this.cardStore.reset(loadOrCreateKey(SecureStorage.getInstance(this.context)));
        }
    }

    /**
     * Checks whether the passed user differs from the last user stored for the card manager.
     *
     * @param userId the passed user ID
     * @return true if either ID is empty or they differ, false otherwise.
     */
    public synchronized boolean isUserChanged(String userId) {
        String lastUserId = this.prefs.getString(CPrefKeys.LAST_USER_ID_FOR_CARD_MANAGER.getKeyStr(), null);
        if (TextUtils.isEmpty(lastUserId)) {
            AppLog.logDebug("No last user found");
        }
        // An empty userId, or no stored last user, counts as a change. The very first call
        // therefore always reports a change.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(lastUserId) || !userId.equals(lastUserId)) {
            AppLog.logDebug("first time, or user change detected. last = " + lastUserId + " and the passed = " + userId);
            return true;
        }
        return false;
    }

    /**
     * Checks if the passed user is different from the last-loaded user
     * and does the necessary actions.
     *
     * @param userId the passed user id
     * @return true if the user changed, false otherwise.
     */
    public synchronized boolean switchUser(String userId) {
        if (isUserChanged(userId)) {
            // first clear the database because the user changed
            AppLog.logDebug("user change detected --> clearing database of the user "
                    + this.prefs.getString(CPrefKeys.LAST_USER_ID_FOR_CARD_MANAGER.getKeyStr(), null));
            // The store is cleared before the new user is recorded, so no card from the old user
            // is ever served under the new ID.
            this.cardStore.reset(loadOrCreateKey(SecureStorage.getInstance(this.context)));
            // then update the last user
            if (TextUtils.isEmpty(userId)) {
                // An empty ID is removed rather than stored, so the next call reports a change
                // again and clears the store again.
                this.prefs.newEditor().remove(CPrefKeys.LAST_USER_ID_FOR_CARD_MANAGER.getKeyStr()).commit();
            } else {
                this.prefs.newEditor().putString(CPrefKeys.LAST_USER_ID_FOR_CARD_MANAGER.getKeyStr(), userId).commit();
            }
            return true;
        }
        return false;
    }

    /**
     * Tries to create a new credit card.
     *
     * @param companyConfig the source of the posting request
     * @param account the currently-logged-in user's account
     * @param cardData the card data passed to the request
     */
    public synchronized void createCard(CompanyConfig companyConfig, UserAccount account, CardCallback cardData) {
        // Invalid input posts no event and starts no task, so there is no lock to release.
        if (account == null || companyConfig == null || cardData == null) {
            AppLog.logError("invalid parameters");
        } else {
            new CreateCardTask(this, account, companyConfig, cardData).execute();
        }
    }

    /**
     * Deletes the card in a background task.
     * @param companyConfig the company from which to delete the card
     * @param account the currently-logged-in user's account
     * @param cardId the card ID to delete
     */
    public synchronized void deleteCard(CompanyConfig companyConfig, UserAccount account, String cardId) {
        if (account == null || TextUtils.isEmpty(cardId)) {
            AppLog.logError("invalid parameters");
        } else {
            new DeleteCardTask(this, cardId, account, companyConfig).execute();
        }
    }

    /**
     * Fetches the user's credit cards.
     *
     * @param companyConfig the source from which to fetch the cards.
     * @param account the currently-logged-in user's account
     */
    public synchronized void fetchCards(CompanyConfig companyConfig, UserAccount account) {
        if (account == null) {
            AppLog.logError("invalid parameters");
        } else {
            new FetchCardsTask(this, account).execute();
        }
    }

    /**
     * Waits until the previous card operation has signalled, then marks the manager as busy.
     *
     * @return false once the manager was acquired, true if the wait failed.
     */
    final boolean awaitReady() {
        this.lock.lock();
        try {
            // Multiplying before dividing keeps the extra 10% in integer math. For example, 30000
            // ms gives 33000 ms per wait.
            long timeoutMillis = CNetwork.REQUEST_TIMEOUT_MS * 11 / 10;
            boolean timedOut = false;
            // A signal does not guarantee the slot is free, because another waiter may have taken
            // it first. Each pass waits again with the full timeout.
            while (!this.ready && !timedOut) {
                if (this.condition.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    timedOut = false;
                } else {
                    timedOut = true;
                }
            }
            // Only a successful wait claims the slot. Note the inverted result: false means
            // acquired.
            if (!timedOut) {
                this.ready = false;
            }
            return timedOut;
        } catch (InterruptedException ie) {
            AppLog.logError("interrupted");
            ErrorLogger.log(ie, "interrupted");
            // An interrupt counts as a failed wait, and ready is left unchanged.
            return true;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Marks the manager as free and wakes one waiting task.
     */
    final void signalReady() {
        this.lock.lock();
        try {
            this.ready = true;
            // Wakes only one waiter, so queued tasks proceed one at a time.
            this.condition.signal();
            AppLog.logDebug("signaled");
        } finally {
            this.lock.unlock();
        }
    }
}
