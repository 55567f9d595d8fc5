/*
 * Schedules and cancels wall-clock alarms through AlarmManager. Each alarm is a broadcast to
 * UnityAlarmReceiver that carries the audio path, a one-time flag and the alarm ID as extras.
 * setContext must run before showMessage or any alarm method, because each of them uses mContext.
 * The alarm ID is the PendingIntent request code, so scheduling again with the same ID replaces
 * the earlier broadcast, and cancelAlarm finds the alarm by that ID alone. Every alarm is
 * scheduled as repeating; one-time alarms rely on the receiver cancelling them after they fire.
 */
package com.cynonix.chanyut.hellolibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class HelloLib {

    /**
     * Set by getInstance or by any direct constructor call, so getInstance returns whichever
     * object was built last.
     */
    private static HelloLib mInstance = null;
    private final boolean kDebugWithToast = false;
    private final String LOG_TAG = "HelloLib";

    private Context mContext;
    /**
     * These hold the intent and PendingIntent of the most recently scheduled alarm; each
     * scheduling call overwrites them.
     */
    private Intent mAlarmReceiveIntent;
    private PendingIntent mPendingIntent;

    public static HelloLib getInstance() {
        if (mInstance == null) {
            mInstance = new HelloLib();
        }

        return mInstance;
    }

    public HelloLib() {
        mInstance = this;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void helloAndroid() {
        Log.i(LOG_TAG, "Hey, this is Hello from Android plugin");
    }

    public void showMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    public long getElapsedRealTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Fires delaySec seconds after the current wall-clock time and repeats daily. It is marked
     * one-time, so the receiver cancels it after the first firing when alarmID is above 0.
     */
    public void setAlarmInNextSeconds(int alarmID, int delaySec, String audioFilePath) {
        mAlarmReceiveIntent =  new Intent(mContext, UnityAlarmReceiver.class);
        mAlarmReceiveIntent.putExtra("audioFilePath", audioFilePath);
        mAlarmReceiveIntent.putExtra("isOneTime", true);
        mAlarmReceiveIntent.putExtra("alarmId", alarmID);

        // FLAG_CANCEL_CURRENT drops any pending broadcast with the same request code, so the new
        // extras take effect.
        mPendingIntent = PendingIntent.getBroadcast(mContext, alarmID, mAlarmReceiveIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // 1000 * delaySec is int arithmetic, so a delay above 2147483 seconds overflows before it
        // is added to the current time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + (1000 * delaySec), AlarmManager.INTERVAL_DAY, mPendingIntent);
    }

    /**
     * dayOfTheWeek takes the Calendar constants SUNDAY (1) to SATURDAY (7). The alarm lands on
     * that day at the given time, is pushed a week on if already past, and repeats weekly.
     */
    public void setAlarmAt(int alarmID, int dayOfTheWeek, int hour, int minute, int second, int milli, boolean isOneTime, String audioFilePath) {
        mAlarmReceiveIntent =  new Intent(mContext, UnityAlarmReceiver.class);
        mAlarmReceiveIntent.putExtra("audioFilePath", audioFilePath);
        mAlarmReceiveIntent.putExtra("isOneTime", isOneTime);
        mAlarmReceiveIntent.putExtra("alarmId", alarmID);

        mPendingIntent = PendingIntent.getBroadcast(mContext, alarmID, mAlarmReceiveIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar alarmCal = Calendar.getInstance();

        if (isOneTime) {
            // if the day is today and its time of day has already passed, move to the next day
            int nowMinutes = alarmCal.get(Calendar.MINUTE) + (60 * alarmCal.get(Calendar.HOUR_OF_DAY));
            // Only hour and minute are compared. With now Tuesday 10:30 and target Tuesday 10:00,
            // 600 < 630, so the day moves to Wednesday. An equal minute is not moved: with now
            // 10:00:30 and target 10:00:00 the day stays Tuesday, then falls in the past and is
            // pushed to next Tuesday below.
            int setMinutes = minute + (60 * hour);
            if (dayOfTheWeek == alarmCal.get(Calendar.DAY_OF_WEEK) && setMinutes < nowMinutes) {
                dayOfTheWeek++;
                if (dayOfTheWeek > Calendar.SATURDAY) {
                    dayOfTheWeek = Calendar.SUNDAY;
                }
            }

            alarmCal.set(Calendar.DAY_OF_WEEK, dayOfTheWeek);
            alarmCal.set(Calendar.HOUR_OF_DAY, hour);
            alarmCal.set(Calendar.MINUTE, minute);
            alarmCal.set(Calendar.SECOND, second);
            alarmCal.set(Calendar.MILLISECOND, milli);

            // A day earlier in the week (or Sunday after a Saturday) is in the past, so it moves
            // one week on.
            if (alarmCal.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                alarmCal.setTimeInMillis(alarmCal.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7);
            }
        }
        else {
            // Repeating alarms skip the next-day step and go straight to a week later when this
            // week's time has passed.
            alarmCal.set(Calendar.DAY_OF_WEEK, dayOfTheWeek);
            alarmCal.set(Calendar.HOUR_OF_DAY, hour);
            alarmCal.set(Calendar.MINUTE, minute);
            alarmCal.set(Calendar.SECOND, second);
            alarmCal.set(Calendar.MILLISECOND, milli);

            if (alarmCal.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                alarmCal.setTimeInMillis(alarmCal.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7);
            }
        }

        Log.i(LOG_TAG, String.format("set alarm on calendar: %1$tA %1$tb %1$td %1$tY at %1$tI:%1$tM %1$Tp", alarmCal));
        Log.i(LOG_TAG, String.format("alarm calendar in milli secs: %d", alarmCal.getTimeInMillis()));

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, mPendingIntent);

        Log.i(LOG_TAG, "Alarm set on " + dayOfWeekToString(dayOfTheWeek) + " at " + hour + ":" + minute + ":" + second + ":" + milli + " isOneTime: " + isOneTime + " alarmID: " + alarmID);
    }

    /**
     * PendingIntent matching compares the request code and the target component, not extras, so an
     * intent without extras finds the alarm set with this ID. FLAG_NO_CREATE returns null instead
     * of creating a new one.
     */
    public void cancelAlarm(int alarmID) {
        Intent intent = new Intent(mContext, UnityAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, alarmID, intent, PendingIntent.FLAG_NO_CREATE);

        // pending intent not found
        if (pendingIntent == null) {
            Log.i(LOG_TAG, "failed to canceled... alarmID: " + alarmID + " not found");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        Log.i(LOG_TAG, "Canceled alarm with ID: " + alarmID);
    }

    private String dayOfWeekToString(int dayOfWeek) {
        if (dayOfWeek == Calendar.SUNDAY) return "sunday";
        else if (dayOfWeek == Calendar.MONDAY) return "monday";
        else if (dayOfWeek == Calendar.TUESDAY) return "tuesday";
        else if (dayOfWeek == Calendar.WEDNESDAY) return "wednesday";
        else if (dayOfWeek == Calendar.THURSDAY) return "thursday";
        else if (dayOfWeek == Calendar.FRIDAY) return "friday";
        else if (dayOfWeek == Calendar.SATURDAY) return "saturday";
        return "unknown";
    }
}
