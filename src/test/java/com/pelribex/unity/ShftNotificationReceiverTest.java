/*
 * Schedules, cancels and fires local notifications through ShftSdk and ShftNotificationReceiver,
 * reading the results from Robolectric's alarm and notification shadows. fire takes the next
 * scheduled alarm and fires it, then idles the main looper so that the broadcast is delivered. It
 * then looks up the posted notification by the id extra of the alarm's saved Intent. Callback
 * replies collect in mMessages in call order, and each test reads them by index.
 */
package com.pelribex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.pelribex.sdk.ShftSdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ShftNotificationReceiverTest {

    private Activity mGame;
    private ShadowAlarmManager mAlarms;
    private NotificationManager mNotifications;
    private final List<String> mMessages = new ArrayList<>();

    @Before
    public void startGame() {
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        mAlarms = shadowOf((AlarmManager) mGame.getSystemService(Context.ALARM_SERVICE));
        mNotifications = (NotificationManager) mGame.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void schedule(int id, String ticker) {
        ShftSdk.scheduleLocalPushNotification(mGame, id, 60, "Come back", "Your crops are ready", ticker, mGame.getClass().getName(), mMessages::add);
    }

    private Notification fire() {
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        mAlarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // getIntExtra gives -1 when the saved Intent has no id extra.
        return shadowOf(mNotifications).getNotification(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
    }

    @Test
    public void scheduleSetsAnExactAlarmAfterTheDelayAndEchoesTheInputs() throws Exception {
        long before = System.currentTimeMillis();
        schedule(7, "Crops ready");

        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The delay is counted from the clock when scheduling happens, so the trigger time must
        // lie between the time taken before the call plus 60 s and the time after it plus 60 s.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        JSONObject echo = new JSONObject(mMessages.get(0));
        assertEquals(7, echo.getInt("notificationId"));
        assertEquals(60, echo.getLong("delayInSeconds"));
        assertEquals("Come back", echo.getString("title"));
        assertEquals("Your crops are ready", echo.getString("text"));
        assertEquals("Crops ready", echo.getString("ticker"));
    }

    @Test
    public void cancelReportsWhetherTheIdWasScheduledAndCancelAllClearsPosted() throws Exception {
        schedule(7, "Crops ready");
        ShftSdk.cancelLocalPushNotification(mGame, 7, mMessages::add);
        ShftSdk.cancelLocalPushNotification(mGame, 8, mMessages::add);

        // Cancelling id 8, which was never scheduled, still calls back, with cancelled false.
        assertEquals("{\"cancelled\":true,\"notificationId\":7}", new JSONObject(mMessages.get(1)).toString());
        assertEquals("{\"cancelled\":false,\"notificationId\":8}", new JSONObject(mMessages.get(2)).toString());
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());

        schedule(9, "Crops ready");
        assertNotNull(fire());
        // cancelAll also removes notifications that have already been posted, not only pending
        // alarms.
        ShftNotificationReceiver.cancelAll(mGame);
        assertEquals(0, shadowOf(mNotifications).size());
    }

    @Test
    public void theFiredAlarmReachesTheDeclaredReceiverWhichPostsTheLastScheduledNotification() {
        schedule(7, "Crops growing");
        // Scheduling the same id again replaces the alarm and what it posts.
        schedule(7, "Crops ready");
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        Notification notification = fire();

        assertEquals("Come back", shadowOf(notification).getContentTitle());
        assertEquals("Your crops are ready", shadowOf(notification).getContentText());
        assertEquals("Crops ready", notification.tickerText);
        // Tapping the notification opens the Activity class named by the last string passed to
        // schedule.
        assertEquals(mGame.getClass().getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anEmptyTickerIsNotSetAndARepeatingAlarmKeepsItsInterval() {
        schedule(7, "");
        assertNull(fire().tickerText);

        ShftNotificationReceiver.scheduleRepeatingNotification(mGame, 8, 5000, AlarmManager.INTERVAL_HOUR, "Daily", "Spin the wheel", "Spin", mGame.getClass().getName());
        ShadowAlarmManager.ScheduledAlarm repeating = mAlarms.peekNextScheduledAlarm();
        // The interval given is kept on the alarm, and firing it posts the notification under id
        // 8.
        assertEquals(AlarmManager.INTERVAL_HOUR, repeating.getIntervalMs());
        assertEquals("Spin the wheel", shadowOf(fire()).getContentText());
    }
}
