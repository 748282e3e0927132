package org.garvivo.android.memorascal.common;

import android.app.Activity;
import android.content.Context;

/**
 * Registers the local pushes at startup, through AlarmScheduler.
 */
public class StartupHelper {
    private static final long STAR_RECOVER_MILLIS = 300000L;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Runs before MainActivity charges the stars, so the full time is worked out from the stored
     * values the same way updateStarCharge does: one star per 5 minutes since the last launch,
     * less the time already carried. The bonus push moves to a day from now on every start.
     */
    public static void start(Activity activity) {
        Context context = activity.getApplicationContext();
        AppPreferences prefs = AppPreferences.getInstance();
        long now = System.currentTimeMillis();
        int stars = prefs.getGameGachaStar();
        long fullTime = prefs.getLastLaunchTime() + (4 - stars) * STAR_RECOVER_MILLIS - prefs.getRecoverTimeForStar();
        // Stars that are full by now are filled as the screen opens, so no push is needed.
        if (prefs.isGachaNotificationEnabled() && stars < 4 && fullTime > now) {
            AlarmScheduler.schedule(context, AlarmReceiver.ACTION_FULL_STAR_PUSH, fullTime);
            prefs.setLocalPushStatus(1);
            prefs.setLocalPushStartTime(now);
        } else {
            AlarmScheduler.cancel(context, AlarmReceiver.ACTION_FULL_STAR_PUSH);
            prefs.setLocalPushStatus(0);
        }
        AlarmScheduler.schedule(context, AlarmReceiver.ACTION_BONUS_PUSH, now + DAY_MILLIS);
    }
}
