/*
 * Sends install-referrer broadcasts to the app and expects the first non-empty referrer to be
 * stored, while an empty or missing one leaves the stored value unchanged.
 */
package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper lets the receiver run before the next check.
     */
    private void install(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerIsStoredAndEmptyOneIgnored() {
        // Before any install broadcast, the stored referral is expected to be "".
        assertEquals("", ReferralReceiver.getReferralString(app));
        install("utm_source=forum");
        install("");
        install(null);
        assertEquals("utm_source=forum", ReferralReceiver.getReferralString(app));
    }
}
