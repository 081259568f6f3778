package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.UserAccountManager;

/**
 * Deferred login through the given manager, using the username and password captured when the
 * runnable is created.
 */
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

	LoginCredentialsRunnable(LoginActivity activity, String username, UserAccountManager manager, String password) {
		this.activity = activity;
		this.username = username;
		this.manager = manager;
		this.password = password;
	}

	@Override
	public void run() {
		// the dotted placeholder is passed on as null
		final String loginPassword = !LoginActivity.PASSWORD_PLACEHOLDER.equals(this.password) ? this.password : null;
		this.manager.login(this.username, loginPassword);
	}
}
