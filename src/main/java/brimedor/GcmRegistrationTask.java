/*
 * AsyncTask that registers the device with Google Cloud Messaging for one sender id in the
 * background. It stores the result through GcmRegistrar, clears the registration-in-progress flag,
 * and then passes the id to the callback, or null when registration failed.
 */
package brimedor;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

final class GcmRegistrationTask extends AsyncTask<Void, Void, Void> {
	final Context								context;
	final String								senderId;
	final GcmRegistrationCallback				callback;
	
	private String								registrationId					= null;

	GcmRegistrationTask(Context context, String senderId, GcmRegistrationCallback callback) {
		this.context = context;
		this.senderId = senderId;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			GoogleCloudMessaging gcmObj = GoogleCloudMessaging.getInstance(context);
			if (gcmObj == null) {
				AppLog.logError("Wasn't able to get GCM instance.");
				return null;
			}
			// register does blocking network I/O, which is why it runs in doInBackground. An
			// IOException skips storing and leaves registrationId null.
			registrationId = gcmObj.register(senderId);
			AppLog.logDebug("Device registered, registration ID=" + registrationId);
			GcmRegistrar.storeRegistration(context, registrationId, senderId);
		} catch (IOException ex) {
			AppLog.logError("Error :" + ex.getMessage());
		}
		GcmRegistrar.registrationInProgress.set(false);

		// The callback runs on the background thread, not the UI thread, so implementations must
		// post any view changes themselves.
		callback.onRegistered(registrationId);
		return null;
	}
}
