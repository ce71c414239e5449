/*
 * Checks how purchase screen results and a failed bind reach the engine through BillingService's
 * PMT broadcasts. Most tests launch the activity, feed it a result through the Store stub and
 * compare the engine calls made after start.
 */
package com.meldelix.battlestone.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.meldelix.battlestone.CommonUtilities;
import com.meldelix.battlestone.NativeActivityExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import stubs.Launcher;
import stubs.ShadowNativeActivityExt;
import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {

    /**
     * Drops the first two calls, which the launch itself makes (billing start and GCM
     * registration), so this assumes that launch made exactly two.
     */
    private List<String> engineCallsAfterStart() {
        List<String> calls = ShadowNativeActivityExt.calls();
        return calls.subList(2, calls.size());
    }

    @Test
    public void startReachesEngine() {
        Launcher.launch();
        assertTrue(ShadowNativeActivityExt.calls().get(0).startsWith("onBillingServiceStarted(PMT_SERVICE_"));
    }

    @Test
    public void unpaidPurchaseIsAnError() {
        NativeActivityExt activity = Launcher.launch().get();
        Store.purchase(activity, BillingService.REQUEST_CODE_PURCHASE);
        // 1 is BILLING_RESPONSE_RESULT_USER_CANCELED; handleActivityResult reports it when the
        // response code is OK but the result code is not RESULT_OK.
        assertEquals(Collections.singletonList("onError(1)"), engineCallsAfterStart());
    }

    @Test
    public void purchaseThatFailsTheCheckIsAnErrorAndNotHandedOn() {
        NativeActivityExt activity = Launcher.launch().get();
        // Trace: the response is 0 with RESULT_OK, so verify runs. The made-up signature does not
        // verify, so the response becomes -1, PMT_ERROR carries "-1" and no Purchase is returned.
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_100\",\"orderId\":\"1\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(new byte[256], Base64.DEFAULT));
        Store.answer(activity, BillingService.REQUEST_CODE_PURCHASE, Activity.RESULT_OK, data);
        assertEquals(Collections.singletonList("onError(" + BillingService.BILLING_RESULT_VERIFICATION_FAILED + ")"),
                engineCallsAfterStart());
    }

    @Test
    public void foreignRequestCodeReachesNothing() {
        NativeActivityExt activity = Launcher.launch().get();
        // Any request code other than 1001 makes handleActivityResult return null before it
        // broadcasts, so the engine hears nothing.
        Store.purchase(activity, BillingService.REQUEST_CODE_PURCHASE + 1);
        assertEquals(Collections.emptyList(), engineCallsAfterStart());
    }

    @Test
    public void serviceThatCannotBindIsReportedAsError() {
        Application app = RuntimeEnvironment.getApplication();
        // With the action unbindable, bindService returns false, so startService broadcasts
        // PMT_ERROR with "3" as its first broadcast.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        BillingService.getInstance(app).startService();
        Intent report = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CommonUtilities.PMT_ERROR, report.getAction());
        assertEquals("" + BillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, report.getStringExtra(Intent.EXTRA_TEXT));
    }
}
