/*
 * Keeps a process-wide singleton that reports whether Google services and push registration are
 * usable, and hands out a stable per-device ID. The constructor computes the status by checking,
 * in order, for a Google account, then Play Services, then push registration. If registration is
 * neither done nor already started, it starts it and subscribes to the event bus. A SystemEvent of
 * type GCM_DEVICE_REGISTRATION_DONE then marks the status OK and ends the subscription. The device
 * ID is read from encrypted preferences, or generated once and stored there.
 */
package com.dorsavia.passenger.manager;

import android.content.Context;

import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.SystemEvent;

import de.greenrobot.event.EventBus;

import java.util.UUID;

import brimedor.AppLog;
import brimedor.EncryptedPreferences;
import brimedor.GcmRegistrar;
import brimedor.SecureStorage;

public class DeviceManager {
	/**
	 * Static, so a registration started once is never started again in this process; nothing here
	 * resets it.
	 */
	private static volatile boolean gcmRegistrationStarted = false;

	public enum GOOGLE_SERVICES_STATUS {
		NO_GOOGLE_ACCOUNT_ON_DEVICE, NO_PLAY_SERVICES_INSTALLED, GCM_REGISTRATION_NOT_DONE, OK
	}
	private volatile static DeviceManager instance = null;
	private Context context = null;
	private GOOGLE_SERVICES_STATUS googleServicesStatus = GOOGLE_SERVICES_STATUS.NO_GOOGLE_ACCOUNT_ON_DEVICE;
	private EncryptedPreferences prefs;
	private String deviceId = null;

	public static DeviceManager getInstance(Context ctx) {
		if (instance == null) {
			synchronized (DeviceManager.class) {
				if (instance == null) {
					instance = new DeviceManager(ctx);
				}
			}
		}
		return instance;
	}

	private DeviceManager(Context ctx) {
		this.context = ctx.getApplicationContext();
		SecureStorage secureStorage = SecureStorage.getInstance(context);
		prefs = new EncryptedPreferences(context, secureStorage, "k");
		googleServicesStatus = updateGoogleServicesStatus();
	}

	public GOOGLE_SERVICES_STATUS getGoogleServicesStatus() {
		return googleServicesStatus;
	}

	/**
	 * Each step replaces an assumed failure with the next one. For example, an account without
	 * Play Services ends as NO_PLAY_SERVICES_INSTALLED. A registration that has started but not
	 * finished already counts as OK here.
	 */
	public GOOGLE_SERVICES_STATUS updateGoogleServicesStatus() {
		if (GcmRegistrar.hasGoogleAccount(context)) {
			AppLog.logDebug("device has google account");
			googleServicesStatus = GOOGLE_SERVICES_STATUS.NO_PLAY_SERVICES_INSTALLED;
			if (GcmRegistrar.isGooglePlayAvailable(context)) {
				AppLog.logDebug("Google Play Services is installed");
				googleServicesStatus = GOOGLE_SERVICES_STATUS.GCM_REGISTRATION_NOT_DONE;
				if (PushManager.getInstance(context).isRegistered() || gcmRegistrationStarted) {
					AppLog.logDebug("GCM registration is already done");
					googleServicesStatus = GOOGLE_SERVICES_STATUS.OK;
				} else {
					gcmRegistrationStarted = true;
					AppLog.logDebug("GCM registration not done, starting procedure");
					if (!EventBus.getDefault().isRegistered(this)) {
						EventBus.getDefault().register(this);
					}
					PushManager.getInstance(context).register();
				}
			}
		}
		return googleServicesStatus;
	}

	public void onEvent(SystemEvent evt) {
		if (evt.type == SystemEvent.TYPE.GCM_DEVICE_REGISTRATION_DONE) {
			AppLog.logDebug("GCM registration is already done");
			googleServicesStatus = GOOGLE_SERVICES_STATUS.OK;
			EventBus.getDefault().unregister(this);
		}
	}

	public String getDeviceId() {
		synchronized (this) {
			// Loading and generating under the instance lock stops two threads from creating and
			// storing different IDs.
			if (deviceId == null) {
				deviceId = prefs.getString(CPrefKeys.DEVICE_UNIQUE_ID.getKeyStr(), null);
				if (deviceId == null) {
					deviceId = UUID.randomUUID().toString();
					prefs.newEditor().putString(CPrefKeys.DEVICE_UNIQUE_ID.getKeyStr(), deviceId).commit();
				}
			}
		}
		return deviceId;
	}
}
