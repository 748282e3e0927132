package org.garvivo.android.memorascal.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Wraps AlarmManager and picks the scheduling call that matches the API level.
 */
public class AlarmScheduler {
    private AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Only API 31 to 33 ask the system. Every other level returns true without checking.
     */
    public static boolean canScheduleExact(AlarmManager alarmManager) {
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
     * When canScheduleExact returns false, the alarm is dropped without any error. API 23 to 33
     * use setExactAndAllowWhileIdle so the alarm also fires in Doze.
     */
    public void scheduleExact(int type, long triggerAtMillis, PendingIntent operation) {
        if (canScheduleExact(this.alarmManager)) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.alarmManager.set(type, triggerAtMillis, operation);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else {
                this.alarmManager.setExact(type, triggerAtMillis, operation);
            }
        }
    }
}
