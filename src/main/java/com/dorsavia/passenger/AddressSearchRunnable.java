/*
 * Runnable that calls performSearch on the given activity, so the address search can be handed to
 * anything that runs Runnables.
 */
package com.dorsavia.passenger;

class AddressSearchRunnable implements Runnable {
	final AddressSearchActivity activity;

	AddressSearchRunnable(AddressSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.performSearch();
	}
}
