package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.UserAccountManager;

class LoginCredentialsRunnable implements Runnable {
	final LoginActivity activity;
	/**
	 * the username which needs to be used in the authentication
	 */
	final String username;
	/**
	 * the userAccount manager to use for authentication
	 */
	final UserAccountManager manager;
	/**
	 * the password to use for authentication
	 */
	final String password;

	LoginCredentialsRunnable(LoginActivity activity0, String username0, UserAccountManager manager0, String password0) {
		this.activity = activity0;
		this.username = username0;
		this.manager = manager0;
		this.password = password0;
	}

	@Override
	public void run() {
		// the dotted placeholder is passed on as null
		final String fPassword = !LoginActivity.PASSWORD_PLACEHOLDER.equals(this.password) ? this.password : null;
		this.manager.login(this.username, fPassword);
	}
}
