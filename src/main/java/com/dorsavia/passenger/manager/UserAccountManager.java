/*
 * Runs the user's login lifecycle as a singleton state machine and keeps the active account in
 * encrypted preferences. The constructor rebuilds the state from a stored logged-in flag and the
 * stored account JSON. login, createAccount and logout move the state, mostly through changeState,
 * which also writes that flag, and pass the network work to task and request classes. setAccount
 * is the only writer of the stored account and posts USER_PROFILE_UPDATED on each call. While
 * logged in, the manager applies preference-update results from the event bus to the account.
 */
package com.dorsavia.passenger.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.util.ErrorLogger;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nl.bizdrive.android.passenger.R;

import org.json.JSONException;
import org.json.JSONObject;

import brimedor.AppLog;
import brimedor.EncryptedPreferences;
import brimedor.SecureStorage;

/**
 * Manager class for handling the user account based operations including the basic ones such as account creation and
 * logging in.
 * 
 */
public class UserAccountManager {

	/**
	 * From the constructor: HAS_LOGIN_ID means a stored account with an email, and
	 * HAS_ACCESS_TOKEN means a stored account that passes the refresh-token check while the
	 * logged-in flag is false.
	 */
	public enum STATE {
		LOGGED_OUT, HAS_LOGIN_ID, HAS_ACCESS_TOKEN, REGISTRATION_REQUEST_SENT, LOGGING_IN, LOGGED_IN
	}

	// possible state transitions (from the -> to):
	// LOGGED_OUT -> LOGGING_IN
	// HAS_LOGIN_ID -> LOGGING_IN
	// HAS_ACCESS_TOKEN -> LOGGING_IN
	// LOGGING_IN -> LOGGED_IN
	// REGISTRATION_REQUEST_SENT -> HAS_LOGIN_ID
	// REGISTRATION_REQUEST_SENT -> LOGGED_IN
	// LOGGED_IN -> HAS_ACCESS_TOKEN
	// * -> LOGGED_OUT

	private volatile static UserAccountManager instance = null;

	public static UserAccountManager getInstance(Context context) {
		if (instance == null) {
			synchronized (UserAccountManager.class) {
				if (instance == null) {
					instance = new UserAccountManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Written under this object's lock by changeState and logout, but read without a lock by
	 * getState, login, createAccount and onEvent.
	 */
	STATE state = STATE.LOGGED_OUT;

	// use application context
	Context context = null;

	// accounts
	UserAccount account;

	// synchronization
	protected final Lock lock = new ReentrantLock();
	protected final Condition condition = lock.newCondition();
	/**
	 * Latches a signal, so a waiter that arrives after signal() returns at once; waitForSignal
	 * clears it only when it did not time out.
	 */
	protected boolean signaled = false;

	// shared prefs
	EncryptedPreferences prefs;

	private UserAccountManager(Context context) {
		this.context = context.getApplicationContext();
		SecureStorage secureStorage = SecureStorage.getInstance(this.context);
		this.prefs = new EncryptedPreferences(this.context, secureStorage, "k");

		// have a look in the persisted prefs
		boolean isLoggedIn = prefs.getBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false /* default */);
		state = STATE.LOGGED_OUT;
		// Called for its side effect: it fills account from the stored JSON, or leaves it null
		// when nothing is stored or parsing fails.
		getAccount(); // first loads it from persisted storage
		if (isLoggedIn) {
			if (account == null) {
				AppLog.logError("no active user account found, logged in flag had wrong status");
				prefs.newEditor().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false).commit();
			} else if (account.isValid(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {
				AppLog.logDebug("User logged in, and valid account found");
				state = STATE.LOGGED_IN;
			} else {
				AppLog.logError("account data lost / corrupted while logged in flag indicated logged in status "
						+ "--> clearing rest of persisted data");
				// Clearing also wipes the stored logged-in flag, so state correctly stays
				// LOGGED_OUT.
				clearAccountData();
			}
		} else {
			// The token check runs second so it outranks the email check: an account that has both
			// ends in HAS_ACCESS_TOKEN.
			if (account != null) {
				if (account.hasEmail()) {
					state = STATE.HAS_LOGIN_ID;
				}
				if (account.isValid(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {
					state = STATE.HAS_ACCESS_TOKEN;
				}
			}
		}
		AppLog.logDebug("init done, state = " + state);
		EventBus.getDefault().register(this);
	}

	/**
	 * Returns true on timeout or interrupt. Each await lasts 110% of the request timeout, and the
	 * multiplication comes first so integer division keeps the precision: a 20 second timeout
	 * gives 22 seconds.
	 */
	protected boolean waitForSignal() {
		lock.lock();
		try {
			long start = System.currentTimeMillis();
			boolean timeoutOccurred = false;
			// The loop absorbs spurious wakeups: if await returns without signaled set, it waits
			// another full period.
			while (!signaled && !timeoutOccurred) {
				// add some time to the nominal timeout to cover any retries from server/versions communication
				timeoutOccurred = !condition.await(CNetwork.REQUEST_TIMEOUT_SECONDS * 11 / 10, TimeUnit.SECONDS);
			}
			// After a timeout the flag is left alone, so a late signal() still releases the next
			// waiter.
			if (!timeoutOccurred) {
				signaled = false;
			}
			AppLog.logInfo("it took " + (System.currentTimeMillis() - start) + " ms.");
			return timeoutOccurred;
		} catch (InterruptedException e) {
			AppLog.logError("interrupted");
			ErrorLogger.log(e, "interrupted");
			return true;
		} finally {
			lock.unlock();
		}
	}

	protected void signal() {
		lock.lock();
		try {
			signaled = true;
			condition.signal();
			AppLog.logDebug("signaled");
		} finally {
			lock.unlock();
		}
	}

	public STATE getState() {
		return state;
	}

	/**
	 * If the state is unchanged, it returns true and writes nothing. Otherwise it writes the
	 * stored logged-in flag and the new state together. A refused transition writes neither.
	 */
	boolean changeState(STATE newState) {
		AppLog.logDebug("current state = " + state + " --> new state = " + newState);
		synchronized (this) {
			if (state.equals(newState)) {
				AppLog.logInfo("nothing to be done, state equals to the current one: " + state);
				return true;
			}
			boolean isNewStateAllowed = true;
			// Only two targets can be refused: REGISTRATION_REQUEST_SENT from LOGGED_IN or
			// LOGGING_IN, and LOGGING_IN from LOGGED_IN or REGISTRATION_REQUEST_SENT. Every other
			// target is accepted from any state.
			switch (newState) {
			case REGISTRATION_REQUEST_SENT:
				if (state == STATE.LOGGED_IN || state == STATE.LOGGING_IN)
					isNewStateAllowed = false;
				else
					prefs.newEditor().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false).commit();
				break;
			case LOGGING_IN:
				if (state == STATE.LOGGED_IN || state == STATE.REGISTRATION_REQUEST_SENT)
					isNewStateAllowed = false;
				else
					prefs.newEditor().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false).commit();
				break;
			case LOGGED_IN:
				// The only branch that stores true, which the constructor reads back on the next
				// start to restore LOGGED_IN.
				prefs.newEditor().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), true).commit();
				break;
			case LOGGED_OUT:
				prefs.newEditor().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false).commit();
				break;
			case HAS_LOGIN_ID:
				prefs.newEditor().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false).commit();
				break;
			case HAS_ACCESS_TOKEN:
				prefs.newEditor().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false).commit();
				break;
			}
			if (isNewStateAllowed) {
				state = newState;
			} else {
				AppLog.logDebug("state not updated to the requested value: " + newState);
			}
			return isNewStateAllowed;
		}
	}

	/**
	 * Performs a login.
	 * 
	 * @param email
	 * @param password
	 * @throws IllegalStateException
	 */
	public void login(String email, String password) {
		// Only the three idle states may start a login; calling it while LOGGING_IN, for example,
		// throws.
		if (state == STATE.LOGGED_OUT || state == STATE.HAS_LOGIN_ID || state == STATE.HAS_ACCESS_TOKEN) {
		} else {
			throw new IllegalStateException("requestLogin() shall not be called in the state " + state);
		}
		if (!changeState(STATE.LOGGING_IN)) {
			throw new IllegalStateException("requestLogin() wasn't able to update the state from: " + state);
		}
		// Points the card cache at the previous account's ID before the login path is chosen, or
		// empties it when no ID is known.
		if (account != null && account.hasId()) {
			CardManager.getInstance(context, account.getId()).switchUser(account.getId());
		} else {
			CardManager.getInstance(context, null).clearCards();
		}

		// An empty password with the stored account's email re-logs that account through
		// ReloginTask, without building a new account.
		if (account != null && TextUtils.isEmpty(password) && email != null && email.equals(account.getEmail())) {
			// last logged user --> re-login
			AppLog.logDebug("Re-login of the user " + email);
			new ReloginTask(this).execute();
		} else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
			// New login, if the account is already set we must clear it
			AppLog.logDebug("New login for the user " + email);
			// Must come before setAccount: clearing sets account to null, so setAccount's
			// different-ID check cannot throw. It also wipes every preference except the device
			// ID.
			clearAccountData();
			UserAccount account = UserAccount.createForLogin(email, password);
			this.setAccount(account);
			if (account == null) {
				throw new IllegalStateException("requestLogin() user account was created with invalid parameters, "
						+ "validate parameters better!");
			}
			new LoginTask(this).execute();
		} else {
			LoginTask.finish(this, null); // nothing to log in with: back to the state the account allows
		}
	}

	/**
	 * New account creation.
	 * 
	 * @param firstName
	 * @param lastName
	 * @param email
	 * @param phoneNum
	 * @param password
	 * @throws IllegalStateException
	 */
	public void createAccount(String firstName, String lastName, String email, String phoneNum, String password) {
		if (state == STATE.LOGGED_OUT || state == STATE.HAS_LOGIN_ID || state == STATE.HAS_ACCESS_TOKEN) {
		} else {
			throw new IllegalStateException("requestAccountCreation() shall not be called in the state " + state);
		}
		// From the idle states accepted above, this target is allowed, and the change clears the
		// stored logged-in flag.
		if (!changeState(STATE.REGISTRATION_REQUEST_SENT)) {
			throw new IllegalStateException("requestLogin() wasn't able to update the state from: " + state);
		}

		if (account != null) {
			// If the account is already set we must clear it
			clearAccountData();
		}
		AppLog.logDebug("Account creation for the user " + email);
		// The new account is stored before the task starts; the task receives this manager rather
		// than the account.
		UserAccount account = UserAccount.createForRegistration(firstName, lastName, email, phoneNum, password);
		this.setAccount(account);
		new AccountCreationTask(this).execute();
	}

	/**
	 * Throws only when both the old and new accounts have IDs and the IDs differ. A null account
	 * is stored as an empty string, which getAccount treats as no account.
	 */
	public void setAccount(UserAccount account) {
		// persist the new account
		synchronized (this) {
			if (this.account != null && account != null 
					&& this.account.hasId() && account.hasId()
					&& !this.account.getId().equals(account.getId())) {
				throw new IllegalStateException("mixing data from different user accounts");
			}
			this.account = account;
			String accountString = "";
			if (account != null) {
				accountString = account.toJson(UserAccount.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString();
			}
			prefs.newEditor().putString(CPrefKeys.ACTIVE_USER_ACCOUNT.getKeyStr(), accountString).commit();
			// Posted on every call, including when the account is set to null.
			EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.USER_PROFILE_UPDATED));
		}
	}

	/**
	 * Logging out.
	 * 
	 * @param forced
	 *            if set to true, the user is considered anyway logged out and account related data is purged.
	 */
	public void logout(boolean forced) {
		// Notifies the server only from LOGGED_IN. A forced logout then resets to LOGGED_OUT; a
		// normal one drops to HAS_ACCESS_TOKEN and keeps the account.
		synchronized (this) {
			if (this.state == STATE.LOGGED_IN) {
				AccountRequests.logout(FleetManager.getInstance(context).getCompanyConfig(), account, PushManager.getInstance(context)
						.getRegistrationId(), DeviceManager.getInstance(context).getDeviceId());
			}
			// Forced logout skips changeState. Starting from LOGGED_OUT nothing is cleared, but
			// LOGOUT is still posted.
			if (forced) {
				if (state != STATE.LOGGED_OUT) {
					clearAccountData();
				}
				state = STATE.LOGGED_OUT;
				AppLog.logDebug("state forced to " + state);
				EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.LOGOUT));
			} else {
				if (state == STATE.LOGGED_IN) {
					if (changeState(STATE.HAS_ACCESS_TOKEN)) {
						AppLog.logInfo("logout done successfully, user data kept");
						EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.LOGOUT));
					} else {
						AppLog.logError("logout failed, applying forced logout, "
								+ "and clearing all user data, current state = " + state);
						clearAccountData();
						state = STATE.LOGGED_OUT;
						EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.LOGOUT));
					}
				} else {
					// A non-forced logout from any other state changes nothing and posts no event.
					AppLog.logError("ignoring the request, invalid state for logout: " + state);
				}
			}
		}
	}

	/**
	 * The callback keeps the email, new password and reLogin flag to act on once the request
	 * completes; no state is checked first.
	 */
	public void changePassword(final String email, final String oldPassword, final String newPassword,
			final boolean reLogin) {
		PasswordChangeCallback callback = new PasswordChangeCallback(this, reLogin, email, newPassword);
		AccountRequests.changePassword(FleetManager.getInstance(context).getCompanyConfig(), email, oldPassword, newPassword,
				callback);
	}

	/**
	 * Clears any data related to the user account, keeping only the device ID.
	 */
	void clearAccountData() {
		AppLog.logDebug("clearing persisted active user account data");
		synchronized (this) {
			account = null;
			// Cached bookings belong to the account, so they are dropped together with it.
			BookingCache.getInstance(context).clear();
			String deviceId = prefs.getString(CPrefKeys.DEVICE_UNIQUE_ID.getKeyStr(), null);
			// clear() removes every key, so the device ID is read first and written back; the
			// stored account and logged-in flag go with the rest.
			prefs.newEditor().clear().commit();
			prefs.newEditor().putString(CPrefKeys.DEVICE_UNIQUE_ID.getKeyStr(), deviceId).commit();
		}
	}

	/**
	 * Loads from storage only while the field is null. A parse failure is logged and leaves null,
	 * so the next call tries again.
	 */
	public UserAccount getAccount() {
		synchronized (this) {
			if (account == null) {
				String accountStr = prefs.getString(CPrefKeys.ACTIVE_USER_ACCOUNT.getKeyStr(), null);
				if (!TextUtils.isEmpty(accountStr)) {
					try {
						account = UserAccount.fromJson(new JSONObject(accountStr));
					} catch (JSONException e) {
						AppLog.logError("de-serialization failed");
						ErrorLogger.log(e, "de-serialization failed");
					}
				} else {
					AppLog.logDebug("No persisted active user account found");
				}
			}
		}
		return account;
	}

	public void setPlace(Address place) {
		AppLog.logDebug("place = " + place);
		synchronized (this) {
			// Ignored unless LOGGED_IN. Saving the same object again passes setAccount's ID check
			// and posts USER_PROFILE_UPDATED.
			if (state == STATE.LOGGED_IN) {
				account.setPlace(place);
				setAccount(account);
			}
		}
	}

	/**
	 * Acts only on PAPI_ACCOUNTS_PREFERENCES results, and only while LOGGED_IN; results in any
	 * other state are dropped. An error response and a body that updatePreferences rejects are
	 * handled the same way: an alert tied to the request ID, then USER_PROFILE_UPDATE_FAILED.
	 */
	public void onEvent(RequestResultEvent event) {
		switch (state) {
		case LOGGED_IN:
			if (event.requestType == REQUEST_TYPE.PAPI_ACCOUNTS_PREFERENCES) {
				if (event.isError()) {
					String errText = event.getErrorTextOr(AppController.getInstance().getString(R.string.msg_unknown_error_body));
					AppController.getInstance().showAlert(new AlertMessage(null, errText, true, 3500, event.requestId));
					EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.USER_PROFILE_UPDATE_FAILED));
				} else {
					// update the user preference using the new JSON object and emit new AppEvent
					if (account.updatePreferences(event.response)) {
						setAccount(account);
					} else {
						AppController.getInstance().showAlert(
								new AlertMessage(null, AppController.getInstance().getString(R.string.msg_unknown_error_body), true,
										3500, event.requestId));
						EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.USER_PROFILE_UPDATE_FAILED));
					}
				}
			}
			break;
		case HAS_ACCESS_TOKEN:
		case HAS_LOGIN_ID:
		case LOGGED_OUT:
		case LOGGING_IN:
		case REGISTRATION_REQUEST_SENT:
			break;

		}
	}

	/**
	 * Sent with the current account field and no state check; returns the ID that requestProfile
	 * gives.
	 */
	public int fetchProfile() {
		return AccountRequests.requestProfile(FleetManager.getInstance(context).getCompanyConfig(), account, null);
	}

	/**
	 * @param account
	 *            the account the request is made for
	 * @return -1 if no account is given
	 */
	public int updateProfile(UserAccount account) {
		// -1 matches the "no request" ID that the event classes use.
		if (account != null) {
			return AccountRequests.requestProfileUpdate(FleetManager.getInstance(context).getCompanyConfig(), account, null);
		} else {
			// no valid account found
			return -1;
		}
	}
}
