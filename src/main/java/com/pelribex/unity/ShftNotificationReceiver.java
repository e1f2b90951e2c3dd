/*
 * Schedules local notifications through AlarmManager and posts them when the alarm broadcast
 * arrives. The schedule methods pack title, message, ticker, id and an activity class name into an
 * intent aimed at this receiver. onReceive unpacks them, builds a notification that opens that
 * activity, and posts it under the id. The notification id also serves as the PendingIntent
 * request code, and cancelNotification relies on that.
 */
package com.pelribex.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.NotificationCompat;

import com.pelribex.sdk.R;

public class ShftNotificationReceiver extends BroadcastReceiver
{
    /**
     * These extra keys must match the ones onReceive reads. "activity" carries the class name to
     * launch on tap.
     */
    private static Intent getIntentForNotification(Activity currentActivity, int id, String title, String message, String ticker, String unityClass) {
        Intent intent = new Intent(currentActivity, ShftNotificationReceiver.class);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("id", id);
        intent.putExtra("activity", unityClass);
        return intent;
    }

    public static void scheduleNotification(Activity currentActivity, int notificationId, long delayInSeconds, String title, String message, String ticker, String unityClass) {
        AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = getIntentForNotification(currentActivity, notificationId, title, message, ticker, unityClass);
        // The delay arrives in seconds, so 90 becomes 90000 ms after the current wall-clock time.
        // RTC_WAKEUP wakes the device when that time comes.
        long delayInMs = delayInSeconds * 1000;

        // On API 19 and above the alarm fires at the exact time rather than in a batch, but it
        // still does not fire in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Using the id as request code with FLAG_UPDATE_CURRENT means scheduling the same id
            // again rewrites the extras. AlarmManager then replaces the earlier alarm, because the
            // PendingIntents are equal.
            am.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayInMs,
                    PendingIntent.getBroadcast(currentActivity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }
        else {
            am.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayInMs,
                    PendingIntent.getBroadcast(currentActivity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }
    }

    /**
     * Unlike scheduleNotification, the first delay is already in milliseconds, as is
     * repeatInterval. From API 19, setRepeating is inexact, so repeats can drift from the
     * interval.
     */
    public static void scheduleRepeatingNotification(Activity currentActivity, int notificationId, long delayInMs, long repeatInterval, String title, String message, String ticker, String unityClass) {
        AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = getIntentForNotification(currentActivity, notificationId, title, message, ticker, unityClass);

        am.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delayInMs,
                repeatInterval,
                PendingIntent.getBroadcast(currentActivity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        );

    }
    /**
     * The lookup intent has no extras but still matches a scheduled one, because PendingIntent
     * equality ignores extras and compares the target class and request code. FLAG_NO_CREATE
     * returns null when nothing was scheduled, which yields false. Otherwise both the alarm and
     * the PendingIntent are cancelled.
     */
    public static boolean cancelNotification(Activity currentActivity, int notificationId) {
        boolean notificationCancelled = false;

        AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(currentActivity, ShftNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notificationId, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null){
            am.cancel(pendingIntent);
            pendingIntent.cancel();
            notificationCancelled = true;
        }
        return notificationCancelled;
    }
    /**
     * Removes notifications this app has already shown. Scheduled alarms stay and still post
     * later.
     */
    public static void cancelAll(Activity currentActivity){
        NotificationManager notificationManager = (NotificationManager) currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll ();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String unityClass = intent.getStringExtra("activity");
        // A missing id falls back to 0.
        int id = intent.getIntExtra("id",0);

        Class<?> unityClassActivity = null;

        try {
             unityClassActivity = Class.forName(unityClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent notificationIntent = new Intent(context, unityClassActivity);
        // With request code 0 and no flags, every notification for the same activity class shares
        // one PendingIntent, and a tap launches that class with no extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message).setSmallIcon(R.mipmap.ic_launcher);
        // The ticker is set only when it is non-empty. setAutoCancel removes the notification once
        // it is tapped.
        if (ticker != null && ticker.length() > 0) {
            notificationBuilder.setTicker(ticker);
        }
        Notification notification = notificationBuilder.build();
        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(id, notification);
    }
}
