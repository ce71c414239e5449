package com.meldelix.battlestone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;

import stubs.GoogleServices;
import stubs.Launcher;
import stubs.ShadowNativeActivityExt;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void laterStartSendsStoredIdUntilItIsOnTheServer() {
        // AsyncTask work is held in a paused executor, so it runs only at runAll; idling the main
        // looper afterwards delivers its results.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A first full launch and teardown stores a registration id, so the next launch is a later
        // start with an id already present.
        Launcher.launch().pause().stop().destroy();
        String id = GCMRegistrar.getRegistrationId(app);
        // Clearing the log starts the call record again, so only the later launch's calls are
        // compared.
        ShadowLog.clear();

        ActivityController<NativeActivityExt> later = Launcher.launch();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The second connection in the process reports PMT_SERVICE_STARTED because
        // BillingService's static connectedBefore flag is already set. The stored id is sent again
        // because it is not yet marked as on the server.
        assertEquals(Arrays.asList("onBillingServiceStarted(PMT_SERVICE_STARTED)", "onGCMRegister(" + id + ")"),
                ShadowNativeActivityExt.calls());

        GCMRegistrar.setRegisteredOnServer(app, true);
        ShadowLog.clear();
        later.pause().stop().destroy();
        // Once the id is marked as on the server, a later start is expected to report only the
        // billing start.
        Launcher.launch();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("onBillingServiceStarted(PMT_SERVICE_STARTED)"),
                ShadowNativeActivityExt.calls());
    }

    @Test
    public void statusReportsReachTheEngine() {
        Launcher.launch();
        String id = GCMRegistrar.getRegistrationId(app);
        // Not on the server: the unregistration is not reported.
        GoogleServices.deliver(GoogleServices.REGISTRATION, "unregistered", app.getPackageName());
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        GoogleServices.deliver(GoogleServices.REGISTRATION, "registration_id", id);
        GCMRegistrar.setRegisteredOnServer(app, true);
        ShadowLog.clear();

        // SERVICE_NOT_AVAILABLE is the recoverable error: it leads to a new REGISTER, which
        // GoogleServices.run answers with a fresh id. That is why the last expected call is
        // onGCMRegister, and why it reads the id only after these deliveries.
        GoogleServices.deliver(GoogleServices.REGISTRATION, "unregistered", app.getPackageName());
        GoogleServices.deliver(GoogleServices.RECEIVE, "message_type", "deleted_messages", "total_deleted", "7");
        GoogleServices.deliver(GoogleServices.REGISTRATION, "error", "ACCOUNT_MISSING");
        GoogleServices.deliver(GoogleServices.REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");

        assertEquals(Arrays.asList(
                "onGCMUnregister(" + id + ")",
                "onGCMDeletedMessage(7)",
                "onGCMError(ACCOUNT_MISSING)",
                "onGCMRecoverableError(SERVICE_NOT_AVAILABLE)",
                "onGCMRegister(" + GCMRegistrar.getRegistrationId(app) + ")"),
                ShadowNativeActivityExt.calls());
    }

    @Test
    public void pushShowsNotificationAndBadPayloadShowsNothing() {
        Launcher.launch();
        // A payload with an android.alert is expected to post notification 0, with the app's title
        // and the alert as its text.
        GoogleServices.deliver(GoogleServices.RECEIVE, "payload", "{\"android\":{\"alert\":\"Your castle is ready\"}}");
        Notification n = shadowOf(notificationManager).getNotification(0);
        assertEquals("Battlestone", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your castle is ready", n.extras.getString(Notification.EXTRA_TEXT));

        // Cancelling first keeps the earlier notification from hiding a failure below: a payload
        // without android and a push with no extras must post nothing.
        notificationManager.cancelAll();
        GoogleServices.deliver(GoogleServices.RECEIVE, "payload", "{\"ios\":{}}");
        GoogleServices.deliver(GoogleServices.RECEIVE);
        assertNull(shadowOf(notificationManager).getNotification(0));
    }
}
