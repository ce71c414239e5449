/*
 * Receives Google Cloud Messaging callbacks and hands each one on, either as a system notification
 * or as a local broadcast. Registration, unregistration, deleted-message counts and errors go
 * through sendMessageToActivity. That method sends a broadcast whose action names the event and
 * whose EXTRA_TEXT carries the id, error or count as text. NativeActivityExt's receiver picks
 * these up while it is resumed and passes them to native code. An incoming push message skips the
 * activity and becomes a notification through LocalNotifReceiver.ShowNotification.
 */
package com.meldelix.battlestone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";    
    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        sendMessageToActivity(context, CommonUtilities.GCM_REGISTER, registrationId);
    }
    
    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // The unregister event is relayed only while the library still marks the device as
        // registered on the app server; otherwise this callback does nothing.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            sendMessageToActivity(context, CommonUtilities.GCM_UNREGISTER, registrationId);
        }
    }
    
    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        // A missing "payload" extra leaves this null, and the JSONObject constructor then throws
        // NullPointerException; the catch below logs it and shows nothing.
        String payload = intent.getStringExtra("payload");
        
        try {
            JSONObject root = new JSONObject(payload);
            JSONObject android = root.getJSONObject("android");
            String alert = android.getString("alert");
            
            // Notification id 0 is fixed, so a new push replaces one still on screen.
            LocalNotifReceiver.ShowNotification(context, 0, "Battlestone", alert, "", "", "", 0xff00);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "unable to parse message: " + payload);
        }
    }
    
    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        // The count travels as decimal text, so 3 becomes "3", and the activity's receiver parses
        // it back, falling to 0 if parsing fails.
        sendMessageToActivity(context, CommonUtilities.GCM_DELETED_MESSAGES, "" + total);   
    }
    
    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        sendMessageToActivity(context, CommonUtilities.GCM_ERROR, errorId);   
    }
    
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        sendMessageToActivity(context, CommonUtilities.GCM_RECOVERABLE_ERROR, errorId);
        // After relaying, the base class supplies the return value, which tells the library
        // whether to retry.
        return super.onRecoverableError(context, errorId);
    }
    
    private void sendMessageToActivity(Context context, String action, String text){
        Intent intent = new Intent(action);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.sendBroadcast(intent);
    }
}
