/*
 * Builds the card requests of the passenger API (add, delete, list) against the base URL from
 * AccountRequests.apiUrl, with the access token that AccountRequests.tokenQuery picks for each
 * request type, taken from the given account when it is a user token. Each method returns the id
 * that RequestFactory gives the queued request, and the result reaches the callback.
 */
package com.dorsavia.passenger.network;

import android.net.Uri;

import com.android.volley.Request;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.model.CardCallback;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.model.UserAccount;

/**
 * The card calls of the passenger API, made with the given user's access token.
 */
public final class CardService {

    private CardService() {
    }

    /** POST v1/cards with the entered card; the response root is the new card */
    public static int postCard(CompanyConfig fleet, UserAccount account, CardCallback card, ApiCallback callback) {
        // The card fields go as a form body, and params drops any field whose getter returns null,
        // so a missing field is left out of the body rather than sent empty.
        return RequestFactory.enqueueWithPayload(REQUEST_TYPE.PAPI_CARDS_CREATE, REQUEST_FORMAT.FORM,
                AccountRequests.apiUrl(AppController.getInstance(), "v1/cards"),
                AccountRequests.tokenQuery(REQUEST_TYPE.PAPI_CARDS_CREATE, account),
                AccountRequests.params("holder_name", card.getHolderName(), "number", card.getNumber(),
                        "cvv", card.getSecurityCode(), "exp_month", card.getExpirationMonth(),
                        "exp_year", card.getExpirationYear()),
                null, null, null, callback, null);
    }

    /** DELETE v1/cards/&lt;id&gt; */
    public static int deleteCard(CompanyConfig fleet, UserAccount account, String cardId, ApiCallback callback) {
        // enqueueWithMethod is what makes this a DELETE; the card id is URI-encoded so that a
        // slash or other reserved character in it cannot change the path.
        return RequestFactory.enqueueWithMethod(Request.Method.DELETE, REQUEST_TYPE.PAPI_CARDS_DELETE,
                REQUEST_FORMAT.JSON, AccountRequests.apiUrl(AppController.getInstance(), "v1/cards/" + Uri.encode(cardId)),
                AccountRequests.tokenQuery(REQUEST_TYPE.PAPI_CARDS_DELETE, account), callback);
    }

    /** GET v1/cards; the response holds `cards` */
    public static int fetchCards(CompanyConfig fleet, UserAccount account, ApiCallback callback) {
        // Reuses the JSON GET of AccountRequests, which puts the given account's token in the
        // query.
        return AccountRequests.get(REQUEST_TYPE.PAPI_CARDS_LIST, "v1/cards", account, callback);
    }
}
