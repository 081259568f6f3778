/*
 * Carries one app-wide notification kind, fixed when the event is built, for posting on the event
 * bus as UserAccountManager does.
 */
package com.dorsavia.passenger.event;

public class AppEvent {
	public enum TYPE {
		INIT_DONE,
		FLEET_SETTINGS_UPDATED,
		DRAFT_BOOKING_UPDATED,
		NOTIFICATION_MESSAGE_AVAILABLE,
		DRIVER_INFO_AVAILABLE,
		FLEET_DATA_UPDATED,
		FLEET_VEHICLE_TYPES_UPDATED,
		// Account related
		LOGIN,
		LOGOUT,
		USER_MUST_CHANGE_PASSWORD,
		PASSWORD_CHANGE_SUCCESSFUL,
		USER_PROFILE_UPDATED,
		USER_PROFILE_UPDATE_FAILED
	}
	
	public final TYPE type;
	
	public AppEvent(TYPE type) {
		this.type = type;
	}
}
