/*
 * Keeps one ongoing notification in step with the settings of memo 0. refresh chooses between
 * enable and disable from the notification setting and PermissionHelper's permission check. enable
 * rebuilds the whole custom view from AppPreferences each time and posts it under the same id, so
 * a second call replaces the first rather than adding one. createChannel is shared with
 * AlarmReceiver, whose pushes post on this same channel.
 */
package core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import org.garvivo.android.memorascal.MainActivity;
import org.garvivo.android.memorascal.PesoWidgetProvider;
import org.garvivo.android.memorascal.R;
import org.garvivo.android.memorascal.common.AppPreferences;

/**
 * The status bar memo: memo 0 (its text at its text size, its character) as an ongoing
 * notification that opens MainActivity.
 */
public class NotificationController {
    public static final String CHANNEL_ID = "memo";
    /**
     * Posted with no tag, so it never collides with AlarmReceiver's tagged notifications, and
     * disable leaves those alone.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Creates the "memo" channel on API 26+; every poster calls it first.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getManager(context).createNotificationChannel(channel);
        }
    }

    @SuppressWarnings("deprecation")
    public static void enable(Context context) {
        createChannel(context);
        AppPreferences prefs = AppPreferences.getInstance();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_memo);
        // PesoWidgetProvider.getTextSize maps the text size index, so 0 shows at 17sp as on the
        // widget; the character comes from the catalog's thumbnail art, not the full widget image.
        views.setTextViewText(R.id.TextNotificationMemo, prefs.getMemo(0));
        views.setTextViewTextSize(R.id.TextNotificationMemo, TypedValue.COMPLEX_UNIT_SP,
                PesoWidgetProvider.getTextSize(prefs.getMemoTextSize(0)));
        views.setImageViewResource(R.id.ImageNotificationCharacter,
                StickerCatalog.getInstance().getCharacterDrawable(prefs.getPeso(0)));

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("action_launch_notification");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and the fixed action identify this PendingIntent; FLAG_UPDATE_CURRENT
        // keeps a single instance across reposts.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // Ongoing keeps the user from swiping it away; only-alert-once lets a refresh update the
        // text without alerting again.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContent(views)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        getManager(context).notify(NOTIFICATION_ID, builder.build());
    }

    public static void disable(Context context) {
        getManager(context).cancel(NOTIFICATION_ID);
    }

    /**
     * Posts the memo while the setting is on and the permission is held, else removes it.
     */
    public static void refresh(Context context) {
        if (AppPreferences.getInstance().isNotificationEnabled()
                && PermissionHelper.isNotificationPermissionGranted(context)) {
            enable(context);
        } else {
            disable(context);
        }
    }

    /**
     * Looked up on each call, so no context is held between calls.
     */
    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
