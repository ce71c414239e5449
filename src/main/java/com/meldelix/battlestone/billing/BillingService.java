package com.meldelix.battlestone.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.meldelix.battlestone.CommonUtilities;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Binds to the store's in-app billing service and checks the purchases that its purchase screen
 * returns. It reports through the PMT broadcasts that NativeActivityExt hands to the engine.
 */
public class BillingService implements ServiceConnection {

    private static final String TAG = "BillingService";

    /** The store's response codes. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /** This code's own: the purchase data does not match its signature. */
    public static final int BILLING_RESULT_VERIFICATION_FAILED = -1;

    /** The request code under which the purchase screen is started. */
    public static final int REQUEST_CODE_PURCHASE = 1001;

    private static BillingService instance;
    /** Set at the first connection in the process. */
    private static boolean connectedBefore;

    private Context context;
    private boolean bound;

    public static synchronized BillingService getInstance(Context context) {
        if (instance == null) {
            instance = new BillingService();
        }
        // The singleton keeps the application context, not the caller's, so holding it does not
        // keep an activity alive; each call replaces the context.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void startService() {
        // The package is set because Android 5.0 and later reject implicit intents in bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, bound stays false, the error is reported at once and stopService
        // does nothing.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            sendBroadcast(CommonUtilities.PMT_ERROR, "" + BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
    }

    public void stopService() {
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the first connection in the process reports INITIAL_STARTED; since the flag is
        // static, a new launch in the same process reports STARTED.
        sendBroadcast(connectedBefore ? CommonUtilities.PMT_SERVICE_STARTED : CommonUtilities.PMT_SERVICE_INITIAL_STARTED, null);
        connectedBefore = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Returns the verified purchase of a purchase screen result, or null when the result is not
     * the purchase screen's or did not end in a verified purchase; the latter is reported as
     * PMT_ERROR.
     */
    public Purchase handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PURCHASE) {
            return null;
        }
        // A missing RESPONSE_CODE counts as OK, and missing data counts as an error.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // A screen that did not end in RESULT_OK but carries no error code is reported as a
        // cancel, code 1.
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // Missing data or a missing signature makes verify return false, so it ends as
            // VERIFICATION_FAILED.
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (verify(json, signature)) {
                    return new Purchase(json, signature);
                }
            } catch (JSONException e) {
                Log.e(TAG, "bad purchase data: " + json);
            }
            response = BILLING_RESULT_VERIFICATION_FAILED;
        }
        // A failure from the store is passed on with the store's own code, for example "1" for a
        // cancel.
        sendBroadcast(CommonUtilities.PMT_ERROR, "" + response);
        return null;
    }

    /** Checks the purchase data against its signature with the app's public key. */
    private static boolean verify(String json, String signature) {
        if (json == null || signature == null) {
            return false;
        }
        try {
            byte[] key = Base64.decode(CommonUtilities.PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the default charset, which is always UTF-8 on Android.
            sig.update(json.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "purchase check failed: " + e);
            return false;
        }
    }

    /**
     * text may be null, as in the service start reports.
     */
    private void sendBroadcast(String action, String text) {
        Intent intent = new Intent(action);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.sendBroadcast(intent);
    }
}
