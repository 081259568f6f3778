package com.dorsavia.passenger.event;

import java.util.HashSet;
import java.util.Set;

public class BookingEvent {
	public enum TYPE {
		NEW,			// New booking(s) to be included in UI
		UPDATED,		// Booking updated
		ETA_UPDATE,		// ETA of a particular booking updated
		ERROR
	}
	/**
	 * Event type.
	 */
	public final TYPE type;
	/**
	 * A set of booking IDs related to this event. 
	 */
	public final Set bookingIds;
	/**
	 * The id of the request the event answers, -1 if none.
	 */
	public final int requestId;
	
	
	public BookingEvent(TYPE type, Set bookingIds, int requestId) {
		this.type = type;
		this.bookingIds = bookingIds;
		this.requestId = requestId;
	}
	
	/**
	 * Wraps one id in a new mutable set; a null bookingId still gives a one-element set that holds
	 * null.
	 */
	public BookingEvent(TYPE type, String bookingId, int requestId) {
		this.type = type;
		Set idSet = new HashSet();
		idSet.add(bookingId);
		this.bookingIds = idSet;
		this.requestId = requestId;
	}
	
	/**
	 * Returns null for a null or empty set; with several ids, the one returned follows the set's
	 * iteration order.
	 */
	public String getFirstBookingId() {
		return bookingIds == null || bookingIds.isEmpty() ? null : (String)bookingIds.iterator().next();
	}
}
