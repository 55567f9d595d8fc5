/*
 * Fires an alarm end to end. fireAlarm schedules a one-time alarm through HelloLib, makes the
 * shadow AlarmManager deliver its broadcast, and runs the main looper so the receiver's work
 * completes before the asserts. setUp registers a launcher activity for the game package and media
 * info for the audio path, so the launch activity can be found and a player can be prepared. It
 * also clears the receiver's static activeMediaPlayers, so each test starts with no players. The
 * tests cover a normal ring, the game already in front, an audio file that fails, and stopping
 * every ringing player.
 */
package com.cynonix.chanyut.hellolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Collections;

/** An alarm set through HelloLib and fired by the device into the receiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class UnityAlarmReceiverTest {
    private static final String GAME = "com.galvetec.STAR3CONNECT";
    private static final String AUDIO = "/sdcard/alarm.mp3";

    private Application context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HelloLib.getInstance().setContext(context);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // activeMediaPlayers is static and would survive between tests; null is its state before
        // any player has been added, which two tests assert.
        UnityAlarmReceiver.activeMediaPlayers = null;

        // the device's part: the game is installed with a launcher activity, and the audio file plays
        ComponentName launcher = new ComponentName(GAME, GAME + ".UnityPlayerActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // MediaInfo(3000, 0) means 3000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new MediaInfo(3000, 0));
    }

    private void fireAlarm(int alarmId, String audioFilePath) {
        // A fired one-time alarm is canceled by the receiver, so after an earlier fireAlarm, index
        // 0 is still the newly set alarm.
        HelloLib.getInstance().setAlarmInNextSeconds(alarmId, 1, audioFilePath);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Without idle(), work the receiver posts to the main looper would not have run by the
        // time the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedAlarmLoopsTheAudioVibratesNotifiesAndCancelsTheOneTimeAlarm() {
        fireAlarm(7, AUDIO);

        MediaPlayer player = UnityAlarmReceiver.activeMediaPlayers.get(0);
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The receiver vibrates for 2000 ms, as read back from the shadow vibrator.
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("3 Connect Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(GAME, opens.getComponent().getPackageName());
        assertEquals("receivedAlarm", opens.getStringExtra("startReason"));
        // Id 7 goes in as the int extra alarmId and comes back on the game's intent as the string
        // "7" under alarmID.
        assertEquals("7", opens.getStringExtra("alarmID"));

        // The fired one-time alarm has been canceled, so nothing stays scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void whileTheGameIsInFrontNothingPlaysButTheOneTimeAlarmIsCanceled() {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = GAME;
        // With the game's process in the foreground, the receiver plays nothing and posts no
        // notification, but it still cancels the alarm.
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(game));

        fireAlarm(8, AUDIO);

        assertEquals(null, UnityAlarmReceiver.activeMediaPlayers);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aMissingAudioFileIsLoggedAndTheRestStillHappens() {
        // addException makes setDataSource throw IOException for that path, standing for a file
        // that cannot be read.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp3"), new IOException("no such file"));

        fireAlarm(9, "/sdcard/missing.mp3");

        assertEquals("audio file is missing: /sdcard/missing.mp3",
                ShadowLog.getLogsForTag("UnityAlarmReceiver").stream()
                        .filter(log -> log.type == android.util.Log.ERROR).findFirst().get().msg);
        // The failing player is not kept, yet the notification still appears and the alarm is
        // still canceled.
        assertEquals(null, UnityAlarmReceiver.activeMediaPlayers);
        assertEquals(1, notifications.getAllNotifications().size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void stopRingtoneStopsAndReleasesEveryPlayerAndEmptiesTheList() {
        fireAlarm(10, AUDIO);
        fireAlarm(11, AUDIO);
        MediaPlayer first = UnityAlarmReceiver.activeMediaPlayers.get(0);
        // Two fires give two players, kept in firing order.
        MediaPlayer second = UnityAlarmReceiver.activeMediaPlayers.get(1);

        UnityAlarmReceiver.stopRingtone();

        // State.END shows each player was released, not only stopped.
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(State.END, shadowOf(second).getState());
        assertTrue(UnityAlarmReceiver.activeMediaPlayers.isEmpty());
    }
}
