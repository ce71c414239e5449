/*
 * Checks the activity's start and lifecycle. A launch is expected to register exactly one engine
 * receiver and one billing connection and to report each broadcast to the engine once. Pause,
 * resume and destroy should then remove, restore and unbind them, and without the Google services
 * the activity should fail at create.
 */
package com.meldelix.battlestone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import stubs.Launcher;
import stubs.ShadowNativeActivityExt;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityExtTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the receivers whose filter holds GCM_REGISTER, which marks the engine receiver, so a
     * double registration shows up as 2.
     */
    private int engineReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(CommonUtilities.GCM_REGISTER)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startRegistersReceiverGcmAndBillingOnceAndLifecycleUndoesThem() {
        ActivityController<NativeActivityExt> controller = Launcher.launch();

        assertEquals(1, engineReceivers());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        String id = GCMRegistrar.getRegistrationId(app);
        // The prefix comes from the ids that GoogleServices.run hands out.
        assertTrue(id.startsWith("APA91-"));
        // Each broadcast reaches the engine once.
        List<String> calls = ShadowNativeActivityExt.calls();
        // Exactly two calls, billing start then GCM registration; any broadcast delivered twice
        // would raise the count.
        assertEquals(2, calls.size());
        assertTrue(calls.get(0).startsWith("onBillingServiceStarted(PMT_SERVICE_"));
        assertEquals("onGCMRegister(" + id + ")", calls.get(1));

        controller.pause();
        assertEquals(0, engineReceivers());
        controller.resume();
        assertEquals(1, engineReceivers());
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void startWithoutGoogleServicesFails() {
        // buildActivity is used without Launcher, so the Google services package is never
        // installed and GCMRegistrar.checkDevice throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> Robolectric.buildActivity(NativeActivityExt.class).create());
    }
}
