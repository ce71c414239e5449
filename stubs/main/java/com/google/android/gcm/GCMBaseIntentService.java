/*
 * Stand-in for GCM's client helper library (gcm.jar): the service that turns the Google services'
 * replies into the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Turns REGISTRATION and RECEIVE intents into the callbacks that the app overrides. */
public abstract class GCMBaseIntentService extends IntentService {

    private final String senderId;

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
        this.senderId = senderId;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected abstract void onError(Context context, String errorId);

    /** Returns whether the registration is asked for again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                if (onRecoverableError(context, error)) {
                    // This stub registers again at once, while the real gcm.jar schedules the
                    // retry with an exponential-backoff alarm.
                    GCMRegistrar.register(context, senderId);
                }
            } else if (error != null) {
                onError(context, error);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                if (total != null) {
                    // A total that is not a number throws here, while the real library catches the
                    // NumberFormatException and logs it.
                    onDeletedMessages(context, Integer.parseInt(total));
                }
            } else {
                onMessage(context, intent);
            }
        }
    }
}
