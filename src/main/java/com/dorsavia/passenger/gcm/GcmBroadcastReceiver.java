package com.dorsavia.passenger.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM messages and hands them to {@link GcmIntentService}, holding a wake lock until the service is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The explicit component sends the message only to this app's GcmIntentService, whatever
		// the intent named before.
		ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// The wake lock is held until the service calls completeWakefulIntent with this intent.
		startWakefulService(context, intent.setComponent(service));
	}
}
