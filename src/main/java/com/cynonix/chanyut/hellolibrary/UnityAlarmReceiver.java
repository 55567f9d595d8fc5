/*
 * Handles the broadcasts sent by HelloLib's alarms. It cancels one-time alarms, then acts only
 * when the package in kPackageName has no foreground process: it plays the audio on a loop,
 * vibrates and brings up that package's launch activity. On API 26 and later the launch goes
 * through a high-importance full-screen notification; earlier versions start the activity
 * directly. Started players stay in the static activeMediaPlayers list until stopRingtone stops
 * them.
 */
package com.cynonix.chanyut.hellolibrary;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UnityAlarmReceiver extends BroadcastReceiver
{
    private final String LOG_TAG = "UnityAlarmReceiver";
    private final boolean kDebugWithToast = false;
    private final String kPackageName = "com.galvetec.STAR3CONNECT";

    /**
     * Pre-incremented, so the first notification ID is 1 and each alarm in a process posts a new
     * notification rather than replacing the last. It restarts at 0 in a new process.
     */
    private static int runningNotiID;

    /**
     * Filled only after a player starts successfully; null until then.
     */
    public static ArrayList<MediaPlayer> activeMediaPlayers;

    // when alarm fire, this will get call
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(LOG_TAG, "receive alarm");

        // if the app is running on foreground
        // there is no need to play the sound or launch app again
        // just pass back to the unity for handling

        String audioFilePath = intent.getStringExtra("audioFilePath");
        boolean isOneTime = intent.getBooleanExtra("isOneTime", false);
        // The ID is -1 when the extra is absent, which the alarmId > 0 check excludes; an alarm
        // with ID 0 is likewise never cancelled here.
        int alarmId = intent.getIntExtra("alarmId", -1);

        // alarms are set with a repeat interval, so a one-time alarm is canceled after it fires,
        // whether or not the app is in the foreground
        if (isOneTime && alarmId > 0) {

            // Extras are left out because matching uses the request code and target component,
            // which identify the alarm scheduled with alarmId.
            Intent intentCancel = new Intent(context, UnityAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT);

            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            }
        }

        // In the foreground nothing is played, vibrated or launched; the running app handles the
        // alarm.
        final boolean isAppAlreadyRunning = isAppRunningOnForeground(context, kPackageName);
        if (isAppAlreadyRunning) {
            Log.i(LOG_TAG, "app is running on foreground, skip playing ringtone");
            return;
        }

        // otherwise, if the app is not running
        // play the alarm sound (this code will be run when the app is not running)
        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            // If this throws IOException, the player is released and not kept, but vibration and
            // launch still happen.
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.setLooping(true);

            mediaPlayer.prepare();
            mediaPlayer.start();

            // keep the activeMediaplayer
            if (activeMediaPlayers == null) {
                activeMediaPlayers = new ArrayList<MediaPlayer>();
            }
            activeMediaPlayers.add(mediaPlayer);

        } catch (IOException e) {
            Log.e(LOG_TAG, "audio file is missing: " + audioFilePath);
            mediaPlayer.release();
        }

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 2000 ms, whether or not the audio started.
        v.vibrate(2000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intentRun = context.getPackageManager().getLaunchIntentForPackage(kPackageName);

            // must pass params with extra data
            String params = String.valueOf(alarmId);
            intentRun.putExtra("startReason", "receivedAlarm");
            // The ID travels as a string under "alarmID", not as an int.
            intentRun.putExtra("alarmID", params);
            intentRun.removeExtra("");

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm and
            // overwrites its extras, so the notification opens the app with the latest alarm's ID.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentRun, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            String channelId = "theicon_alarm_channel_main";
            String channelName = "Alarm";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose ID already exists does not add a second one, so this
            // repeats harmlessly on every alarm.
            notificationManager.createNotificationChannel(notificationChannel);
            Log.i(LOG_TAG, "craete notification channel: " + channelId);

            // The full-screen intent lets the system open the activity directly as a call-style
            // alert instead of only showing the notification.
            Notification.Builder notificationBuilder =
                    new Notification.Builder(context, channelId)
                            .setContentTitle("3 Connect Alarm")
                            .setContentText("Incoming Call...")
                            .setSmallIcon(R.drawable.ic_noti)
                            .setCategory(Notification.CATEGORY_CALL)
                            .setFullScreenIntent(pendingIntent, true);

            notificationManager.notify(++runningNotiID, notificationBuilder.build());
        }
        else {
            // launch unity activity
            try {
                Log.i(LOG_TAG, "will launch package " + kPackageName);

                Intent intentRun = context.getPackageManager().getLaunchIntentForPackage(kPackageName);
                if (intentRun != null) {
                    // must pass params with extra data
                    String params = String.valueOf(alarmId);
                    intentRun.putExtra("startReason", "receivedAlarm");
                    intentRun.putExtra("alarmID", params);
                    intentRun.removeExtra("");

                    context.startActivity(intentRun);
                    Log.i(LOG_TAG, "launched package " + kPackageName + " with params startReason:receivedAlarm alarmID:" + params);
                }

            } catch (Exception e) {
                // A launch failure is logged and swallowed; a null launch intent just skips the
                // launch.
                Log.e(LOG_TAG, "failed to start unity activity due to error: " + e.getMessage());
            }
        }
    }

    /**
     * The process name must equal the package name exactly and have IMPORTANCE_FOREGROUND. A null
     * process list counts as not running.
     */
    private static boolean isAppRunningOnForeground(Context context, String appPackageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(appPackageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public static void stopRingtone() {
        if (activeMediaPlayers == null) {
            return;
        }

        // Each player is stopped and released, then the list is cleared, so a second call does
        // nothing until another alarm starts a player.
        for (int i = 0; i < activeMediaPlayers.size(); i++) {
            MediaPlayer mediaPlayer = activeMediaPlayers.get(i);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }

        activeMediaPlayers.clear();
    }
}
