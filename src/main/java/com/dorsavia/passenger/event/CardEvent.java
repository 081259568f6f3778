package com.dorsavia.passenger.event;

import java.util.HashSet;
import java.util.Set;

/**
 * Event class to be used for carrying the payment methods related data.
 */
public class CardEvent {
	
	public enum TYPE {
		NEW_OR_UPDATED,
		DELETED,
		TRANSACTION_SUCCESSFUL,
		ERROR
	}
	/**
	 * Event type.
	 */
	public final TYPE type;
	/**
	 * A set of card IDs related to this event. 
	 */
	public final Set cardIds;
	/**
	 * The id of the request the event answers, -1 if none.
	 */
	public final int requestId;
	/**
	 * A message linked to the event.
	 */
	public final String message;
	
	
	/**
	 * The set is stored as passed, not copied, so later changes to it show through this event.
	 */
	public CardEvent(TYPE type, Set cardIds, int requestId, String message) {
		this.type = type;
		this.cardIds = cardIds;
		this.requestId = requestId;
		this.message = message;
	}
	
	/**
	 * Wraps one id in a new mutable set; a null cardId still gives a one-element set that holds
	 * null.
	 */
	public CardEvent(TYPE type, String cardId, int requestId, String message) {
		this.type = type;
		Set idSet = new HashSet();
		idSet.add(cardId);
		this.cardIds = idSet;
		this.requestId = requestId;
		this.message = message;
	}
	
	/**
	 * Returns null for a null or empty set; with several ids, the one returned follows the set's
	 * iteration order.
	 */
	public String getFirstCardId() {
		return cardIds == null || cardIds.isEmpty() ? null : (String)cardIds.iterator().next();
	}
}
