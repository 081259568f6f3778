/*
 * Handles push registration with Google Cloud Messaging. It checks for Play services and Google
 * accounts, and caches the registration id in default shared preferences along with the app
 * version code and sender id. When no usable cached id exists it starts a background
 * GcmRegistrationTask. The cache counts as stale whenever the version code or sender id differs,
 * and the registrationInProgress flag keeps a second task from starting until the running one
 * clears it.
 */
package brimedor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class GcmRegistrar {
	/**
	 * make sure only one task is getting created at a time. no need to be truly synchronised. just need to avoid manual multiple calls
	 */
	static final AtomicBoolean					registrationInProgress			= new AtomicBoolean(false);

	public static boolean isGooglePlayAvailable(Context context) {
		// Any result other than SUCCESS, such as missing or outdated services, counts as
		// unavailable.
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
	}

	public static boolean hasGoogleAccount(Context context) {
		try {
			AccountManager accMgr = AccountManager.get(context);
			Account[] accArray = accMgr.getAccounts();
			for (Account account : accArray) {
				// Only accounts of type "com.google" count. The first match returns true, and an
				// exception while reading accounts gives false.
				if (account.type.equals("com.google")) {
					// at least 1 google account was found
					return true;
				}
			}
		} catch (Exception e) {
			AppLog.logError("error in reading accounts");
		}
		return false;
	}

	public static String getStoredRegistrationId(Context context, String senderId) {
		String registrationId = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// With Integer.MIN_VALUE as the default, a fresh install never matches the current
			// version code, so no stored id is returned.
			int versionCode = prefs.getInt("app_version", Integer.MIN_VALUE);
			boolean isAppUpdated = versionCode != AndroidUtils.getVersionCode(context);
			if (isAppUpdated) {
				AppLog.logInfo("App version updated, GCM re-registration needed.");
			}
			String prevSenderId = prefs.getString("last_gcm_sender_id", null);
			// registering again if id was not found or it is not same
			if (isAppUpdated || prevSenderId == null || !prevSenderId.equals(senderId)) {
				AppLog.logInfo("Last GCM id not found, or its not same, prev. id = " + prevSenderId);
				return null;
			}
			registrationId = PreferenceManager.getDefaultSharedPreferences(context).getString("gcm_registration_id", null);
		}
		return registrationId;
	}

	/**
	 * store registration id after successful registration. this will be helpful later
	 */
	static void storeRegistration(Context context, String registrationId, String senderId) {
		try {
			// All three keys are written in one commit, so getStoredRegistrationId sees the
			// version, id and sender id from the same registration.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			if (editor != null) {
				editor.putInt("app_version", AndroidUtils.getVersionCode(context));
				editor.putString("gcm_registration_id", registrationId);
				editor.putString("last_gcm_sender_id", senderId);
				editor.commit();
			}
		} catch (Exception e) {
			AppLog.logError("Persisting GCM details failed");
			e.printStackTrace();
		}
	}

	public static void register(Context context, String senderId, GcmRegistrationCallback callback) {
		AppLog.logDebug("Starting GCM registration task");
		// When a usable cached id exists, nothing is started and the callback is never called.
		if (!TextUtils.isEmpty(getStoredRegistrationId(context, senderId))) {
			AppLog.logDebug("GCM registration is already done. If experiencing problems, clear app cached files");
		} else if (registrationInProgress.getAndSet(true)) {// don't allow to create multiple such task at a time
			AppLog.logInfo("GCM registration task is already running");
		} else {
			try {
				// AsyncTask.execute must be called from the main thread.
				new GcmRegistrationTask(context, senderId, callback).execute();
			} catch (Exception e) {
				AppLog.logError("Wasn't able to create AsyncTask for GCM registration.");
			}
		}
	}
}
