/*
 * Builds, schedules and cancels local notifications keyed by an integer type. ScheduleNotification
 * stores the notification's fields as extras on an intent aimed at this receiver and hands it to
 * AlarmManager. When the alarm fires, onReceive reads the same extra keys back and calls
 * ShowNotification, which posts the notification with the type as its id. CancelNotification
 * rebuilds an intent with the same component and action, so the alarm system matches and removes
 * the pending alarm. ShowNotification is also called directly for push messages.
 */
package com.meldelix.battlestone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

public class LocalNotifReceiver extends BroadcastReceiver 
{

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // A partial wake lock keeps the CPU running while the notification is built, because this
        // receiver can be woken by an RTC_WAKEUP alarm.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        
        // Missing extras default to 0 for the type and light colour and to null for strings; these
        // keys must match the ones written in ScheduleNotification.
        int nType = intent.getIntExtra("NotificationType", 0);
        String nTitle = intent.getStringExtra("NotificationTitle");
        String nBody = intent.getStringExtra("NotificationBody");
        String nIcSmall = intent.getStringExtra("NotificationSmallIcon");
        String nIcLarge = intent.getStringExtra("NotificationLargeIcon");
        String nSound = intent.getStringExtra("NotificationSound");
        int nLightColor = intent.getIntExtra("NotificationLightColor", 0);
        
        ShowNotification(context, nType, nTitle, nBody, nIcSmall, nIcLarge, nSound, nLightColor);
        
        wl.release();
    }
    
    public static void ShowNotification(Context context, int notifType, String title, String text, String smallIcon, String largeIcon, String sound, int lightColor)
    {
        // Tapping opens NativeActivityExt; with request code 0 and no flags, every notification
        // shares this one PendingIntent.
        Intent notificationIntent = new Intent(context, NativeActivityExt.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()))
            .setContentIntent(contentIntent);
        
        Notification n = builder.build();
        // lightColor is an ARGB int, so the 0xff00 passed from onMessage means alpha 0, red 0,
        // green 255, blue 0.
        n.ledARGB = lightColor;
        
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already on screen replaces that notification, so each type shows at
        // most one.
        notificationManager.notify(notifType, n);
    }
    
    public void ScheduleNotification(Context context, int notifType, long triggerTimeMilliseconds, String title, String text, String smallIcon, String largeIcon, String sound, int lightColor) 
    {
        Intent alarmIntent = new Intent(context, LocalNotifReceiver.class);
        // The action is set to the type so that PendingIntents of different types do not match
        // each other; matching ignores extras, so each type holds only one alarm, and
        // FLAG_UPDATE_CURRENT puts this call's title and body into it.
        alarmIntent.setAction("" + notifType);
        alarmIntent.putExtra("NotificationType", notifType);
        alarmIntent.putExtra("NotificationTitle", title);
        alarmIntent.putExtra("NotificationBody", text);
        alarmIntent.putExtra("NotificationSmallIcon", smallIcon);
        alarmIntent.putExtra("NotificationLargeIcon", largeIcon);
        alarmIntent.putExtra("NotificationSound", sound);
        alarmIntent.putExtra("NotificationLightColor", lightColor);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device; set
        // replaces any alarm with a matching PendingIntent, so rescheduling a type moves its
        // single alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMilliseconds, pendingIntent);
    }
    
    public void CancelNotification(Context context, int notifType)
    {
        Intent alarmIntent = new Intent(context, LocalNotifReceiver.class);
        // Matching ignores extras, so only the component and action are rebuilt here.
        alarmIntent.setAction("" + notifType);
        // Flags 0 return the matching PendingIntent if one exists; if none exists, a new one is
        // made and cancelling it has no effect.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
