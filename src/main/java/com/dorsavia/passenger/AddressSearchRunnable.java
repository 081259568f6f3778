package com.dorsavia.passenger;

class AddressSearchRunnable implements Runnable {
	final AddressSearchActivity activity;

	AddressSearchRunnable(AddressSearchActivity activity0) {
		this.activity = activity0;
	}

	@Override
	public void run() {
		this.activity.performSearch();
	}
}
