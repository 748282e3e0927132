/*
 * Turns each fired alarm into one notification. A memo alarm switches its memo's alarm off,
 * redraws the widget holding that memo and posts the memo text on a sound or silent channel.
 * Anything else is a push: the full-star one, or otherwise the bonus one, with a fixed text on
 * NotificationController's channel. post builds every notification, tagged with the action,
 * numbered by the memo id and opening MainActivity on tap.
 */
package org.garvivo.android.memorascal.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.garvivo.android.memorascal.MainActivity;
import org.garvivo.android.memorascal.PesoWidgetProvider;
import org.garvivo.android.memorascal.PesoWidgetProvider2;
import org.garvivo.android.memorascal.R;

import core.NotificationController;

/**
 * Receives the alarms AlarmScheduler sets (a memo's alarm, the full-star and bonus pushes) and
 * posts their notifications, each opening MainActivity.
 */
public class AlarmReceiver extends BroadcastReceiver {
    static final String ACTION_MEMO_ALARM = "action_memo_alarm";
    // The push actions are also the actions MainActivity reads from the notification's intent.
    static final String ACTION_FULL_STAR_PUSH = "action_local_push";
    static final String ACTION_BONUS_PUSH = "action_local_push_bouns";
    /**
     * The memo id extra reads as 0 when missing, which is the status bar memo.
     */
    static final String EXTRA_ID = "extra_memo_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences prefs = AppPreferences.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String action = intent.getAction();
        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver; CLEAR_TOP reuses a running
        // MainActivity by clearing what lies above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (ACTION_MEMO_ALARM.equals(action)) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            boolean sound = prefs.isMemoAlarmSoundEnabled(id);
            // Each alarm fires once: its flag goes off before posting, so the settings dialog and
            // the redrawn widget show it as off.
            prefs.setMemoAlarmEnabled(id, false);
            if (id != 0) {
                // A widget's memo: MainActivity takes the id from the data URI, and the widget
                // redraws without its alarm mark.
                open.setData(ContentUris.withAppendedId(Uri.parse("memorascal://memo"), id));
                AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
                // A null info, meaning the id is not bound to a widget, counts as the small
                // widget.
                boolean isBig = info != null && PesoWidgetProvider2.class.getName().equals(info.provider.getClassName());
                open.putExtra("is_big", isBig);
                Intent changed = new Intent(context, isBig ? PesoWidgetProvider2.class : PesoWidgetProvider.class);
                changed.setAction("action_pref_changed");
                // appWidgetId is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, the key
                // PesoWidgetProvider.onReceive reads.
                changed.putExtra("appWidgetId", id);
                context.sendBroadcast(changed);
            }
            // From API 26 the channel decides the sound, so a silent alarm has its own channel.
            String channelId = sound ? "memo_alarm" : "memo_alarm_silent";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists changes at most its name, so calling this
                // on every alarm keeps the first settings.
                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(sound ? R.string.alarm_channel_name : R.string.alarm_channel_silent_name),
                        NotificationManager.IMPORTANCE_HIGH);
                if (!sound) {
                    channel.setSound(null, null);
                }
                manager.createNotificationChannel(channel);
            }
            post(context, manager, action, id, channelId, sound, prefs.getMemo(id), open);
        } else {
            String text;
            if (ACTION_FULL_STAR_PUSH.equals(action)) {
                // The setting may have been switched off since the push was registered.
                if (!prefs.isGachaNotificationEnabled()) {
                    return;
                }
                text = context.getString(R.string.push_full_star);
            } else {
                // The extra is true only when the bonus day is 1; BonusManager.markShown moves the
                // day on by one after a bonus is shown.
                open.putExtra("extra_key_is_single", prefs.getBonusDay() == 1);
                text = context.getString(R.string.push_bonus);
            }
            // Only the pushes carry an action on the open intent, which also keeps their
            // PendingIntents apart from memo 0's, since all of them use request code 0.
            open.setAction(action);
            NotificationController.createChannel(context);
            // Passing sound as false skips the pre-26 default sound; from API 26 the channel
            // decides.
            post(context, manager, action, 0, NotificationController.CHANNEL_ID, false, text, open);
        }
    }

    /**
     * The tag (the alarm's action) keeps memo 0's alarm apart from the pushes and the status bar
     * memo.
     */
    @SuppressWarnings("deprecation")
    private static void post(Context context, NotificationManager manager, String tag, int id, String channelId,
                             boolean sound, String text, Intent open) {
        Notification.Builder builder;
        // Before API 26 there are no channels, so sound is chosen per notification with
        // DEFAULT_SOUND.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            if (sound) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }
        // The memo id is the request code, so each widget's alarm has its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once it is tapped; the big text style shows a long
        // memo in full when expanded.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(tag, id, builder.build());
    }
}
