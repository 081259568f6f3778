package com.dorsavia.passenger.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.manager.PushManager;

import brimedor.AppLog;

/**
 * This {@link IntentService} does the actual handling of the GCM message.
 * {@link GcmBroadcastReceiver} (a {@link WakefulBroadcastReceiver}) holds a partial wake lock for this service while
 * the service does its work. When the service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake
 * lock.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every path, including empty extras and ignored message types, ends at
		// completeWakefulIntent, which releases the receiver's wake lock.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		// isEmpty() forces the extras to be unparcelled; a push with no extras is dropped without
		// being handled.
		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type, ignoring the types that are not handled here.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				AppLog.logDebug("Received a GCM push message");
				// Before the app is initialized, the intent is stored with setPendingIntent rather
				// than handled, so the push is not simply dropped.
				if (AppController.getInstance().isInitialized()) {
					PushManager.getInstance(getApplicationContext()).handlePush(intent);
				} else {
					AppLog.logInfo("GCM message received while application wasn't initialized");
					AppController.getInstance().setPendingIntent(intent);
				}
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				AppLog.logWarning("Deleted messages on server (ignoring): " + extras.toString());
			} else {
				AppLog.logInfo("Received, and ignoring: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
