/*
 * Lets the user pick one of two home-screen widgets from a dialog and asks the launcher to pin it.
 * Either choice calls requestPinAppWidget with the application context, clears the pin-widget
 * badge flag in AppPreferences and closes the dialog. Once the widget is placed, the launcher
 * sends a broadcast whose action is the package name plus ".ACTION_PIN_APP_WIDGET".
 * PinWidgetReceiver, registered at runtime for that action, then shows a success toast.
 */
package org.garvivo.android.memorascal.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import org.garvivo.android.memorascal.PesoWidgetProvider;
import org.garvivo.android.memorascal.PesoWidgetProvider2;
import org.garvivo.android.memorascal.R;

public class ArtsPinAppWidgetUtils {
    /**
     * Static, so the runtime registration survives between calls and happens once per process.
     */
    private static PinWidgetReceiver pinWidgetReceiver;

    /**
     * Does nothing when the launcher cannot pin widgets. The first supported call registers the
     * receiver on the given context, and later calls keep that one.
     */
    private static void requestPinAppWidget(Context context, Class<? extends AppWidgetProvider> appWidgetClass) {
        AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
        if (manager != null && manager.isRequestPinAppWidgetSupported()) {
            ComponentName provider = new ComponentName(context, appWidgetClass);
            // For a package p, the action is "p.ACTION_PIN_APP_WIDGET", the same string used by
            // both the filter and the callback intent.
            String action = context.getPackageName() + ".ACTION_PIN_APP_WIDGET";
            // One receiver serves every request; another per call would never be unregistered.
            if (pinWidgetReceiver == null) {
                pinWidgetReceiver = new PinWidgetReceiver();
                // Android 13 or later requires an export flag when registering the receiver.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(pinWidgetReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(pinWidgetReceiver, new IntentFilter(action));
                }
            }
            // Request code 0 and the same action on each call make every request share one
            // PendingIntent.
            Intent intent = new Intent(context, PinWidgetReceiver.class);
            intent.setAction(action);
            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // No options bundle is passed; the launcher sends successCallback once the widget is
            // placed.
            manager.requestPinAppWidget(provider, null, successCallback);
        }
    }

    /**
     * Both choices pass the application context, so the receiver registered on first use is not
     * tied to this activity.
     */
    public static void showPinWidgetDialog(final Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogLayout = inflater.inflate(R.layout.dialog_select_pin_app_widget, null);
        final ContentDialog dialog = new ContentDialog(activity);
        dialog.setContent(dialogLayout);
        dialogLayout.findViewById(R.id.LayoutWidget1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPinAppWidget(activity.getApplicationContext(), PesoWidgetProvider.class);
                // The badge is cleared as soon as a choice is made, whether or not the launcher
                // finishes pinning.
                AppPreferences.getInstance().setPinAppWidgetBadge(false);
                dialog.cancel();
            }
        });
        dialogLayout.findViewById(R.id.LayoutWidget2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPinAppWidget(activity.getApplicationContext(), PesoWidgetProvider2.class);
                AppPreferences.getInstance().setPinAppWidgetBadge(false);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public static class PinWidgetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast uses the context the broadcast arrives on, which is the application
            // context it was registered with.
            Toast.makeText(context, R.string.pin_app_widget_success, Toast.LENGTH_LONG).show();
        }
    }
}
