/*
 * Checks HelloLib against Robolectric's shadows. The plain calls are checked through the log, the
 * toast and the clock, and the scheduling calls through the alarms handed to AlarmManager. Before
 * each test, setUp gives the shared singleton the application as its context and keeps the
 * ShadowAlarmManager. The tests read trigger time, interval and the broadcast Intent from that
 * shadow's scheduled list. The day-of-week tests compute their expected times from Calendar at run
 * time, and one of them first waits out the day's first minute.
 */
package com.cynonix.chanyut.hellolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelloLibTest {
    private Application context;
    private HelloLib helloLib;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        helloLib = HelloLib.getInstance();
        // HelloLib is a singleton that outlives each test, so its context is set again every time.
        helloLib.setContext(context);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void messagesLogShowAToastAndGiveTheElapsedTime() {
        helloLib.helloAndroid();
        helloLib.showMessage("hello from Unity");
        // Advancing the shadow clock by 5 seconds makes elapsedRealtime nonzero, so the check
        // shows getElapsedRealTime reads the clock when called.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        assertEquals("Hey, this is Hello from Android plugin", ShadowLog.getLogsForTag("HelloLib").get(0).msg);
        assertEquals("hello from Unity", ShadowToast.getTextOfLatestToast());
        assertEquals(SystemClock.elapsedRealtime(), helloLib.getElapsedRealTime());
    }

    @Test
    public void alarmInNextSecondsRepeatsDailyFromNowAndCarriesItsExtras() {
        long before = System.currentTimeMillis();
        helloLib.setAlarmInNextSeconds(7, 30, "/sdcard/alarm.mp3");
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Bracketing the call allows for the clock moving during it: with before = 1000 and after
        // = 1002, a trigger from 31000 to 31002 passes.
        assertTrue(alarm.getTriggerAtMs() >= before + 30_000 && alarm.getTriggerAtMs() <= after + 30_000);

        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UnityAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("/sdcard/alarm.mp3", intent.getStringExtra("audioFilePath"));
        // An alarm set in seconds is one-time even though it carries a daily interval.
        assertTrue(intent.getBooleanExtra("isOneTime", false));
        assertEquals(7, intent.getIntExtra("alarmId", -1));
    }

    @Test
    public void weeklyAlarmInThePastMovesOneWeekOn() {
        Calendar today = Calendar.getInstance();
        // Today's 00:00:00 has already passed, so the weekly alarm lands on the same weekday one
        // week later.
        helloLib.setAlarmAt(3, today.get(Calendar.DAY_OF_WEEK), 0, 0, 0, 0, false, "a.mp3");

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Expected value: today's midnight plus 7 × 86,400,000 ms, which is also the repeat
        // interval.
        assertEquals(midnight.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        assertEquals(false, shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("isOneTime", true));
    }

    @Test
    public void oneTimeAlarmLandsOnTheNextOfItsDayOrOnTomorrowWhenTodaysTimeHasPassed() throws InterruptedException {
        // 00:00 has passed in every minute of the day but the first
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 && Calendar.getInstance().get(Calendar.MINUTE) == 0) {
            // Waiting in one-second steps past 00:00 makes sure 00:00:15 today is in the past for
            // the loop below.
            Thread.sleep(1000);
        }
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            long now = System.currentTimeMillis();
            // The fifth argument is the second, 15, which the assertion below reads back from the
            // trigger time.
            helloLib.setAlarmAt(4, day, 0, 0, 15, 0, true, "a.mp3");

            Calendar fires = Calendar.getInstance();
            fires.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
            // Another day is kept as it is, while today, whose 00:00:15 has passed, becomes
            // tomorrow: today % 7 + 1 maps Tuesday (3) to Wednesday (4) and Saturday (7) to Sunday
            // (1).
            assertEquals(day != today ? day : today % 7 + 1, fires.get(Calendar.DAY_OF_WEEK));
            assertEquals(15, fires.get(Calendar.SECOND));
            // Every trigger is in the future and no more than one week away.
            assertTrue(fires.getTimeInMillis() > now && fires.getTimeInMillis() <= now + AlarmManager.INTERVAL_DAY * 7);
        }
    }

    @Test
    public void cancelAlarmRemovesOnlyThatAlarm() {
        helloLib.setAlarmInNextSeconds(1, 60, "a.mp3");
        helloLib.setAlarmAt(2, Calendar.MONDAY, 8, 30, 0, 0, false, "b.mp3");

        helloLib.cancelAlarm(1);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The remaining alarm is identified by its alarmId extra, showing that canceling id 1 left
        // id 2 alone.
        assertEquals(2, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("alarmId", -1));
    }
}
