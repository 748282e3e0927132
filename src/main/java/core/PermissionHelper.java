package core;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.garvivo.android.memorascal.common.AlarmScheduler;

/**
 * Checks and requests the notification (type 1) and exact alarm (type 2) permissions.
 */
public class PermissionHelper {
    private static final int TYPE_NOTIFICATION = 1;
    private static final int TYPE_ALARM = 2;

    /**
     * POST_NOTIFICATIONS on API 33+; below, whether the user allows the app's notifications.
     */
    public static boolean isNotificationPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        }
        return true;
    }

    public static boolean isAlarmPermissionGranted(Context context) {
        return AlarmScheduler.canScheduleExact((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Type 1 asks for notifications (the system request on API 33+, else the app's notification
     * settings); type 2 opens the exact alarm settings on API 31+.
     */
    public static void requestPermission(Activity activity, int type) {
        Intent intent = null;
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        if (type == TYPE_NOTIFICATION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, type);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            }
        } else if (type == TYPE_ALARM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri);
        }
        if (intent != null) {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No settings screen on this device: nothing to open
            }
        }
    }

    /**
     * Asks for the notification permission at startup where the API level needs it (33+).
     */
    public static void requestStartupPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isNotificationPermissionGranted(activity)) {
            requestPermission(activity, TYPE_NOTIFICATION);
        }
    }
}
