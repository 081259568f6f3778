/*
 * When run, refreshes the main activity's views first and then the fleet data through
 * FleetManager.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.FleetManager;

class MainActivityRunnable implements Runnable {
	final MainActivity activity;

	MainActivityRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.refreshViews();
		FleetManager.getInstance(this.activity).refresh();
	}
}
