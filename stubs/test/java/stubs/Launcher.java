/*
 * The launcher for the README's start: under Robolectric, which counts as the device, it does the
 * device's part and no more. It is no test; its name keeps it out of the test command.
 */
package stubs;

import com.meldelix.battlestone.NativeActivityExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        launch().pause().stop().destroy();
    }

    /** With the Google services present, creates, starts and resumes the app and runs its pending work. */
    public static ActivityController<NativeActivityExt> launch() {
        GoogleServices.install();
        ActivityController<NativeActivityExt> controller =
                Robolectric.buildActivity(NativeActivityExt.class).create().start().resume();
        GoogleServices.run();
        return controller;
    }
}
