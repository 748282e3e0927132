/*
 * Schedules and cancels exact wake-up alarms that deliver broadcasts to AlarmReceiver. There are
 * two kinds: per-memo alarms use the memo id as request code and take their trigger time from
 * AppPreferences, and per-action pushes use request code 0. Each static helper wraps the system
 * AlarmManager in a short-lived instance and builds its PendingIntent through operation. A
 * repeated action and request code resolve to the same PendingIntent, so scheduling again replaces
 * the earlier alarm and cancel finds it. When canScheduleExact says no, scheduling is skipped
 * without any error.
 */
package org.garvivo.android.memorascal.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmScheduler {
    private AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Sets the memo's alarm at its stored time; an earlier alarm of the same memo is replaced.
     */
    public static void schedule(Context context, int id) {
        // A memo with no stored time reads 0, a wall-clock time long past, so the alarm fires
        // right away.
        long time = AppPreferences.getInstance().getMemoAlarmTime(id);
        new AlarmScheduler(context).scheduleExact(AlarmManager.RTC_WAKEUP, time, operation(context, AlarmReceiver.ACTION_MEMO_ALARM, id));
    }

    /**
     * Builds the same action and request code as schedule, so it matches that alarm; the id extra
     * plays no part in the match.
     */
    public static void cancel(Context context, int id) {
        new AlarmScheduler(context).cancel(operation(context, AlarmReceiver.ACTION_MEMO_ALARM, id));
    }

    /**
     * Sets the local push of the given AlarmReceiver action, replacing an earlier one.
     */
    public static void schedule(Context context, String action, long triggerAtMillis) {
        // Every action push uses request code 0, so pushes are told apart by action alone, and
        // scheduling one action twice keeps only the later time.
        new AlarmScheduler(context).scheduleExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation(context, action, 0));
    }

    public static void cancel(Context context, String action) {
        new AlarmScheduler(context).cancel(operation(context, action, 0));
    }

    // The action and the request code (the memo id) tell the alarms apart.
    private static PendingIntent operation(Context context, String action, int id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra(AlarmReceiver.EXTRA_ID, id);
        // FLAG_UPDATE_CURRENT refreshes the extra on a matching PendingIntent that already exists,
        // and FLAG_IMMUTABLE stops the receiving side from changing it.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean canScheduleExact(AlarmManager alarmManager) {
        // From Android 14 this answers true without checking, because scheduleExact then uses the
        // inexact set. On 12 and 13 the user's exact-alarm grant decides, and older versions need
        // no grant.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    public void cancel(PendingIntent operation) {
        this.alarmManager.cancel(operation);
    }

    /**
     * When the check fails, nothing is scheduled and the caller is not told.
     */
    public void scheduleExact(int type, long triggerAtMillis, PendingIntent operation) {
        if (canScheduleExact(this.alarmManager)) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // set lets the system defer delivery. setExactAndAllowWhileIdle, from Android 6,
                // fires on time even in Doze, and setExact is used on older versions.
                this.alarmManager.set(type, triggerAtMillis, operation);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else {
                this.alarmManager.setExact(type, triggerAtMillis, operation);
            }
        }
    }
}
