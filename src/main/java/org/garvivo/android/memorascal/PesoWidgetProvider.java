/*
 * Draws each widget instance from the memo settings stored under its widget id, for both sizes;
 * PesoWidgetProvider2 changes only the layout and the is_big flag through getLayoutId and isBig.
 * The system drives onUpdate and onDeleted, while the action_pref_changed broadcast redraws a
 * single widget on demand. onDeleted clears that id's memo keys and cancels its alarm. getTextSize
 * is the size table shared by the widgets and the status bar memo.
 */
package org.garvivo.android.memorascal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import core.ColorResources;
import core.StickerCatalog;

import org.garvivo.android.memorascal.common.AlarmScheduler;
import org.garvivo.android.memorascal.common.AppPreferences;
import org.garvivo.android.memorascal.common.AppUtils;

/**
 * The small home screen widget: shows the memo stored under its own widget id. A tap opens
 * MainActivity on that memo; MainActivity sends action_pref_changed when it is left, to redraw.
 */
public class PesoWidgetProvider extends AppWidgetProvider {
    /**
     * AlarmReceiver sends this action too, naming the target widget with the appWidgetId extra.
     */
    private static final String ACTION_PREF_CHANGED = "action_pref_changed";

    protected int getLayoutId() {
        return R.layout.widget_peso;
    }

    protected boolean isBig() {
        return false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateWidget(context, manager, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first, so the standard widget broadcasts still reach onUpdate and onDeleted.
        super.onReceive(context, intent);
        if (ACTION_PREF_CHANGED.equals(intent.getAction())) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A broadcast without the extra is ignored rather than redrawing an invalid id.
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidget(context, AppWidgetManager.getInstance(context), id);
            }
        }
    }

    /**
     * A deleted widget's memo keys are removed and its alarm cancelled.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppPreferences prefs = AppPreferences.getInstance();
        for (int id : appWidgetIds) {
            // The alarm is cancelled by the same id that the memo keys use.
            AlarmScheduler.cancel(context, id);
            prefs.removeMemo(id);
            prefs.removeMemoOpacity(id);
            prefs.removeKeyBack(id);
            prefs.removeMemoTextColorIndex(id);
            prefs.removeMemoTextSize(id);
            prefs.removeMemoAlarm(id);
            prefs.removeMemoAlarmSound(id);
            prefs.removeMemoAlarmTime(id);
            prefs.removePeso(id);
            prefs.removeItem(id);
        }
    }

    private void updateWidget(Context context, AppWidgetManager manager, int id) {
        AppPreferences prefs = AppPreferences.getInstance();
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        // Each stored index selects an array entry, and an index beyond its array throws, leaving
        // the widget undrawn. Opacity is then scaled from 0 to 100 into 0 to 255 with integer
        // division, so 50 gives 127 and 100 gives 255.
        views.setImageViewResource(R.id.ImagePreviewSticky, StickerCatalog.stickyDrawables[prefs.getKeyBack(id)]);
        // Opacity is stored as a percentage.
        views.setInt(R.id.ImagePreviewSticky, "setImageAlpha", prefs.getMemoOpacity(id) * 255 / 100);
        views.setImageViewResource(R.id.ImagePreviewCharacter, StickerCatalog.characterDrawables[prefs.getPeso(id)]);
        views.setImageViewResource(R.id.ImagePreviewItem, StickerCatalog.itemDrawables[prefs.getItem(id)]);
        views.setTextViewText(R.id.TextPreviewMemo, prefs.getMemo(id));
        // AppUtils.getColor turns the colour resource id into the colour value that setTextColor
        // needs.
        views.setTextColor(R.id.TextPreviewMemo, AppUtils.getColor(context, ColorResources.textColors[prefs.getMemoTextColorIndex(id)]));
        views.setTextViewTextSize(R.id.TextPreviewMemo, TypedValue.COMPLEX_UNIT_SP, getTextSize(prefs.getMemoTextSize(id)));
        // GONE rather than INVISIBLE frees the alarm mark's space when no alarm is set.
        views.setViewVisibility(R.id.ImagePreviewAlarm, prefs.isMemoAlarmEnabled(id) ? View.VISIBLE : View.GONE);

        // MainActivity reads the id from the last path segment of the data URI.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setData(ContentUris.withAppendedId(Uri.parse("memorascal://widget"), id));
        intent.putExtra("is_big", isBig());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The widget id as request code, together with the differing data URI, gives each widget
        // its own PendingIntent; FLAG_UPDATE_CURRENT refreshes its is_big extra.
        views.setOnClickPendingIntent(R.id.LayoutPreview, PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(id, views);
    }

    /**
     * The same sizes as the main preview: 0 is 17sp, 1 is 14sp, 2 is 12sp, any other 22sp. The
     * status bar memo uses them too.
     */
    public static float getTextSize(int index) {
        // Stored size 1 gives 14sp, while 3 or a negative index falls to 22sp.
        switch (index) {
            case 0:
                return 17;
            case 1:
                return 14;
            case 2:
                return 12;
            default:
                return 22;
        }
    }
}
