/*
 * Saves the referrer extra from an incoming broadcast into a private preferences file, and
 * getReferralString reads it back later; the write and read paths share only the file name and key
 * constants.
 */
package com.meldelix.sdk.installtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * Receiver that stores the referrer string passed with the broadcast intent
 */
public class ReferralReceiver extends BroadcastReceiver {

	private static final String TAG = "InstallTrackerReferralReceiver";
	
	/**
	 * The key and file name are used by both storeReferralString and getReferralString, so
	 * changing either one hides values that were already stored.
	 */
	private static final String KEY_REFERRER = "install_referrer";
	private static final String KEY_REFERRER_PREFS = "InstallReferrer";
	
	@Override
	  public void onReceive(Context context, Intent intent) { 
	        String referrer = intent.getStringExtra("referrer"); 
	        // A missing or empty referrer is only logged, so any value stored earlier stays in
	        // place.
	        if((referrer != null) && !TextUtils.isEmpty(referrer)) { 
	        	Log.d(TAG, " Received " + referrer);
	        	storeReferralString(context, referrer);
	        } else {
	        	Log.d(TAG, " No referer passed");
	        }
	    } 
	
	
	private static void storeReferralString(Context context, String referralString) {
		SharedPreferences referrerPrefs = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = referrerPrefs.edit();
		if(prefsEditor != null) {
			prefsEditor.putString(KEY_REFERRER, referralString);
			// The commit call writes synchronously, so the value is saved before onReceive
			// returns.
			prefsEditor.commit();
		}
	}

	public static String getReferralString(Context context) {
		SharedPreferences referrerPrefs = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
		// Returns an empty string if no referrer has been stored yet.
		return referrerPrefs.getString(KEY_REFERRER, "");
	}
}
