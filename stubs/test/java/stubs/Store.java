/*
 * Stand-in for the store's in-app billing purchase screen, which is not rebuilt: it answers
 * unpaid (cancelled) unless the test's own call gives another answer. Robolectric binds the
 * billing service itself.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

public final class Store {

    private Store() {
    }

    /** Shows the purchase screen under the request code; the user does not pay. */
    public static void purchase(Activity activity, int requestCode) {
        answer(activity, requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    /** Shows the purchase screen under the request code, and it returns the given answer. */
    public static void answer(Activity activity, int requestCode, int resultCode, Intent data) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE");
        activity.startActivityForResult(screen, requestCode);
        // Unlike the store, no screen is shown: the answer arrives at once, before returning.
        shadowOf(activity).receiveResult(screen, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
