/*
 * Receives the result of a GCM registration started by PushManager.register. It marks the owner as
 * registered when a non-empty id comes back.
 */
package com.dorsavia.passenger.manager;

import android.text.TextUtils;

import com.dorsavia.passenger.event.SystemEvent;

import de.greenrobot.event.EventBus;

import brimedor.GcmRegistrationCallback;

class RegistrationCallback implements GcmRegistrationCallback {
    final PushManager owner;
    RegistrationCallback(PushManager owner){this.owner = owner;}
    @Override
    public void onRegistered(String registrationId) {
        // An empty or null id leaves registered unchanged, but the done event is still posted so
        // listeners are not left waiting.
        if(!TextUtils.isEmpty(registrationId))
            this.owner.registered = true;

        // notify listeners that GCM registration has finished

        EventBus.getDefault().post(
                new SystemEvent(
                        SystemEvent.TYPE.GCM_DEVICE_REGISTRATION_DONE, null));
    }
}
