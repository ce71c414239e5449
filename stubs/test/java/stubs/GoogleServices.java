/*
 * Stand-in for the Google services (GSF and the GCM server), which are not rebuilt: under
 * Robolectric it answers the app's registration requests, delivers pushes and notices through the
 * app's GCM receiver, and runs the GCM service that the receiver starts, as the device would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.meldelix.battlestone.GCMIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class GoogleServices {

    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static int registrations;

    private GoogleServices() {
    }

    /** Lets the device hold the Google services package. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gsf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Sends the app a reply or a push, extras given as name and value, and runs what follows. */
    public static void deliver(String action, String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        run();
    }

    /**
     * Answers each registration request with a new id and runs each GCM service that was
     * started, until the main looper and the started services are idle.
     */
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
                deliver(REGISTRATION, "registration_id", "APA91-" + (++registrations));
            } else if (new ComponentName(app, GCMIntentService.class).equals(intent.getComponent())) {
                Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
