package com.dorsavia.passenger.storage;

import android.content.Context;

import com.dorsavia.passenger.model.CreditCard;
import com.dorsavia.passenger.util.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;

import brimedor.AppLog;

/**
 * This class is a Singleton.
 * CreditCard objects are serialized, encrypted,  and stored in a database and are uniquely identified
 * by the credit card id.
 *
 * All public methods can be called from the background thread.
 */
public class CreditCardStore {

    /**
     * single instance per application.
     */
    private static volatile CreditCardStore instance = null;
    /**
     * This object is both the open database and the lock for card access. reset replaces it.
     */
    private DB database;
    /**
     * Keys are card id strings and values are card JSON strings, kept in id order.
     */
    private BTreeMap cards;
    Context context = null;

    private CreditCardStore(Context context, String privateKey) {
        // The application context is stored, so the singleton does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        openDatabase(privateKey);
    }

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static CreditCardStore getInstance(Context context, String privateKey) {
        // This is double-checked locking on the volatile instance. After the first call, later
        // context and privateKey arguments are ignored.
        if (instance == null) {
            synchronized (CreditCardStore.class) {
                if (instance == null) {
                    instance = new CreditCardStore(context, privateKey);
                }
            }
        }
        return instance;
    }

    private void openDatabase(String privateKey) {
        // getDbFile also checks or creates the private directory and throws IllegalStateException
        // if it cannot.
        File dbFile = getDbFile();

        // if the existing file cannot be opened with this secret, delete it and create an empty database
        try {
            database = DBMaker.newFileDB(dbFile).encryptionEnable(privateKey).checksumEnable().snapshotEnable().closeOnJvmShutdown().cacheLRUEnable().make();
        } catch (Exception e) {
            AppLog.logError("app files corrupted or user changed, cannot use previous db with current secret, trying db file deletion...");
            ErrorLogger.report(e, "app files corrupted or user changed, cannot use previous db with current secret, trying db file deletion...");
            database = null;
        }

        if (database == null) {
            // Deleting the file discards every stored card before the empty database is created. A
            // failure in the second make is not caught.
            DatabaseFiles.delete(dbFile);
            database = DBMaker.newFileDB(getDbFile()).encryptionEnable(privateKey).checksumEnable().snapshotEnable().closeOnJvmShutdown().cacheLRUEnable().make();
            AppLog.logInfo("new empty db created successfully");
        }

        cards = database.getTreeMap("a");

    }   // end openDatabase()

    private File getDbFile() {
        File appDir = context.getDir("a", Context.MODE_PRIVATE);

        // check that internal directory is created
        // we should not be here in illegal state, this is sanity check
        if (appDir.exists() && appDir.isFile()) {
            AppLog.logError("invalid state, cannot recover");
            throw new IllegalStateException("Internal file structure corrupted.");
        }

        if (!appDir.exists() && !appDir.mkdirs()) {
            AppLog.logError("cannot create a directory, cannot recover");
            throw new IllegalStateException("Cannot create directory.");
        }
        return new File(appDir, "e");
    }

    /**
     * Updates the stored card from the json, or inserts it if no card has that id. Returns false
     * for null json, a missing id, an unchanged card, or any exception.
     */
    public boolean upsertFromJson(JSONObject json) {

        CreditCard card;
        boolean actionSucceeded = false;

        if (json == null) {
            AppLog.logError("invalid parameter");
            return actionSucceeded;
        }

        String cardId = CreditCard.getIdFromJson(json);
        if (cardId == null) {
            AppLog.logDebug("invalid json");
            return actionSucceeded;
        }

        try {
            // first, try to get the already stored card, otherwise create it from the json.
            synchronized (database) {
                card = getById(cardId);
                if (card != null) {
                    // save runs only when updateFromJson reports a change.
                    if (card.updateFromJson(json) && save(card)) {
                        // credit card updated
                        actionSucceeded = true;
                    }
                } else {
                    card = CreditCard.fromJson(json);
                    if (card != null) {
                        if (save(card)) {
                            actionSucceeded = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError("operation failed, e = " + e.getMessage());
        }

        return actionSucceeded;

    }

    /**
     * saves credit card, if exists, updates,
     * if not exists, inserts.
     *
     * @param card
     * @return true if save operation succeed,
     *         false if save operation failed.
     */
    private boolean save(CreditCard card) {
        boolean actionSucceeded = false;
        try {
            synchronized (database) {
                // put on its own would replace the value too. Both changes become durable together
                // at the single commit below.
                cards.remove(card.getId());    // first try remove
                cards.put(card.getId(), card.toJson().toString());
                database.commit();
            }
            actionSucceeded = true;
        } catch (Exception e) {
            AppLog.logError("operation failed, e = " + e.getMessage());
        }
        return actionSucceeded;
    }

    public CreditCard getById(String id) {

        String persistedSerializedString;
        synchronized (database) {
            persistedSerializedString = (String) cards.get(id);
        }

        CreditCard card;
        if (persistedSerializedString == null) {
            card = null;
            AppLog.logInfo("creditCard not found with id " + id);
        } else {
            try {
                JSONObject json = new JSONObject(persistedSerializedString);
                card = CreditCard.fromJson(json);
            } catch (JSONException e) {
                AppLog.logError("failed in de-serialization");
                ErrorLogger.report(e, "failed in de-serialization");
                card = null;
            }
        }
        return card;
    }

    /**
     * Returns the first card flagged as default, in id order. If no card is flagged, it falls back
     * to the card with the smallest id. It returns null when the map is empty or when that
     * fallback card cannot be read.
     */
    public CreditCard getDefault() {
        synchronized (database) {
            if (cards == null || cards.isEmpty()) {
                return null;
            } else {
                // without a card marked as default, the first card is used
                String defCardId = (String) cards.firstKey();
                // getAll skips cards it cannot read, so an unreadable flagged card is never picked
                // here.
                List<CreditCard> list = getAll();
                for (CreditCard card : list) {
                    if (card.isDefault()) {
                        return card;
                    }
                }
                return getById(defCardId);
            }
        }
    }

    /**
     * Moves the default flag to the card with this id. Returns false for an empty store, no
     * resolvable default, an unknown id, or a failed save. The old default is saved cleared before
     * the new card is saved flagged. If the second save fails, no card is flagged and getDefault
     * falls back to the smallest id.
     */
    public boolean setDefault(String id) {

        synchronized (database) {
            if (cards == null || cards.isEmpty()) {
                return false;
            } else {
                // find the default card and reset it
                CreditCard defCard = getDefault();
                if(defCard==null) {  // should never happen that there is no default card!
                    return false;
                }
                // find the new default card
                CreditCard newCard = getById(id);
                if(newCard==null)  // should never happen that there is no such card by the given id!
                    return false;

                defCard.setDefault(false);
                if(! save(defCard))
                    return false;

                // set the new default card
                newCard.setDefault(true);
                if(save(newCard))
                    return true;
                else
                    return false;
            }
        }
    }

    /**
     * get all creditCards.
     *
     * @return list of credit cards (zero-size list if nothing in database).
     */
    public List<CreditCard> getAll() {

        Collection serializedCreditCards;
        List<CreditCard> cardList = new ArrayList<CreditCard>();
        synchronized (database) {
            serializedCreditCards = this.cards.values();
        }
        CreditCard card;
        if (serializedCreditCards != null) {
            for (Object serializedCard : serializedCreditCards) {
                try {
                    JSONObject json = new JSONObject((String) serializedCard);
                    card = CreditCard.fromJson(json);
                } catch (JSONException e) {
                    String message = "wasn't able to restore persisted credit card from the json";
                    AppLog.logError(message);
                    ErrorLogger.report(e, message);
                    card = null;
                }
                if (card != null) {
                    cardList.add(card);
                }
            }
        }

        return cardList;
    }

    /**
     * Remove credit card from the database.
     *
     * @param id of the credit card to be removed.
     * @return true if credit card removed.
     */
    public boolean remove(String id) {
        boolean result = false;
        synchronized (database) {
            Object cardData = cards.remove(id);
            if (cardData != null) {
                database.commit();
                result = true;
            }
            // else database not changed, nothing to commit
            if (cards.containsKey(id)) {
                AppLog.logError("should never happen!");
                result = false;
            }
        }
        if (!result) {
            AppLog.logInfo("failed in removing credit card with id " + id + ", possibly already removed");
        }
        return result;
    }   // end remove

    /**
     * The map is dropped and the files are deleted before reopening, so cards stored under the old
     * key do not survive. privateKey is the key used for the new database.
     */
    public void reset(String privateKey) {
        AppLog.logDebug("");
        synchronized (database) {
            // drop the map, close and delete the database files and open a new database.
            database.delete("a");
            database.commit();
            database.close();
            DatabaseFiles.delete(getDbFile());   // now delete the files
            // openDatabase replaces both database and cards with the newly opened ones.
            openDatabase(privateKey);
        }
    }

}   // end class CreditCardStore
