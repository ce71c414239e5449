package com.meldelix.battlestone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import stubs.Launcher;
import stubs.ShadowNativeActivityExt;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

    /**
     * JUnit builds a new instance for each test method, so each test launches its own activity.
     */
    private final NativeActivityExt activity = Launcher.launch().get();

    /**
     * Only ACTION_DOWN events are sent, with no matching ACTION_UP, so every expectation below
     * rests on key-down handling alone.
     */
    private void type(int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }

    /**
     * The field is read by name, so renaming it in NativeActivityExt breaks this test only when it
     * runs, not when it compiles.
     */
    private String editBox() {
        return ReflectionHelpers.getField(activity, "mKeyboardResultString");
    }

    @Test
    public void localNotificationsAreScheduledMovedCancelledAndShown() throws Exception {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Id 3 is scheduled twice and id 4 is scheduled and then cancelled, so the expected single
        // alarm is id 3's second schedule, at 5000.
        activity.ScheduleLocalNotif(3, 1000L, "Harvest", "Your crops are ready", "", "", "", 0xff00ff00);
        activity.ScheduleLocalNotif(3, 5000L, "Harvest", "Your crops are ripe", "", "", "", 0xff00ff00);
        activity.ScheduleLocalNotif(4, 2000L, "Raid", "Defend", "", "", "", 0);
        activity.CancelLocalNotif(4);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(5000L, alarms.get(0).triggerAtTime);

        // The alarm is fired by hand: the PendingIntent's saved intent goes straight to
        // LocalNotifReceiver, and the notification is expected under the id passed to
        // ScheduleLocalNotif.
        new LocalNotifReceiver().onReceive(activity, shadowOf(alarms.get(0).operation).getSavedIntent());
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(notificationManager).getNotification(3);
        assertEquals("Harvest", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ripe", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xff00ff00, n.ledARGB);
        assertEquals(R.drawable.icon, n.icon);
    }

    @Test
    public void editBoxCollectsTypedText() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.ExtShowSoftKeyboard(InputType.TYPE_CLASS_TEXT);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Typing h, i, x, DEL and ENTER should leave "hi": DEL removes the x and ENTER adds
        // nothing.
        type(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER);
        // This constructor builds an ACTION_MULTIPLE event that carries a string, and a non-ASCII
        // character is expected to be appended as given.
        activity.dispatchKeyEvent(new KeyEvent(0L, "\u738b", 0, 0));
        assertEquals("hi\u738b", editBox());

        // With the shadow's flag set, the key counts as an unhandled key being dispatched again,
        // and the text must not change; the finally block resets the static flag so that later
        // tests start clear.
        ShadowNativeActivityExt.dispatchingUnhandledKey = true;
        try {
            type(KeyEvent.KEYCODE_A);
        } finally {
            ShadowNativeActivityExt.dispatchingUnhandledKey = false;
        }
        assertEquals("hi\u738b", editBox());

        // The reset is expected to replace the whole text, not append to it.
        activity.ExtResetSoftKeyboard("castle");
        assertEquals("castle", editBox());
        activity.ExtHideSoftKeyboard(0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void dateMaskTakesDigitsWithSlashesAndBackspaceOverSlash() {
        // Trace: 1 gives "1"; A is ignored; 2 gives "12/", so a slash follows the second digit.
        // DEL then removes both the slash and the 2, giving "1".
        activity.ExtShowSoftKeyboard(InputType.TYPE_CLASS_NUMBER);
        type(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2);
        assertEquals("12/", editBox());
        type(KeyEvent.KEYCODE_DEL);
        assertEquals("1", editBox());
        // 2, 0 and 5 give "12/05/", and 1, 9, 9, 9 give "12/05/1999"; the final 7 is dropped
        // because the date is already full.
        type(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_9,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_7);
        assertEquals("12/05/1999", editBox());
    }

    @Test
    public void fileCleanUpKeepsAssetLevelsAndFolders() throws IOException {
        File files = activity.getFilesDir();
        File user = new File(files, "save.data");
        File level = new File(files, "assetlevel1.data");
        File other = new File(files, "settings.txt");
        File folder = new File(files, "cache");
        folder.mkdirs();
        File nested = new File(folder, "deep.data");
        for (File f : new File[] {user, level, other, nested}) {
            assertTrue(f.createNewFile());
        }

        // Called through reflection by name, so a rename shows up only when the test runs. Only
        // save.data is expected to go; assetlevel1.data, settings.txt and the nested file stay.
        ReflectionHelpers.callInstanceMethod(activity, "ExtDeleteAllDotUserFiles");
        assertFalse(user.exists());
        assertTrue(level.exists() && other.exists() && nested.exists());

        ReflectionHelpers.callInstanceMethod(activity, "ExtDeleteAllFiles");
        assertFalse(level.exists() || other.exists() || nested.exists());
        // All files are expected to be deleted, including the one inside cache, while the folder
        // itself stays.
        assertTrue(folder.isDirectory());
    }
}
