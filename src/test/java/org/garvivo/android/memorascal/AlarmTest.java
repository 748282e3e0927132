/*
 * Robolectric tests of the memo alarm. They drive the Tools → Alarm dialog on MainActivity, then
 * check the stored alarm settings in AppPreferences, the preview on screen and the alarms
 * registered with AlarmManager, filtered by memo id. Firing is simulated by sending the scheduled
 * PendingIntent and idling the main looper, after which the posted notification and the screen it
 * opens are checked.
 */
package org.garvivo.android.memorascal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.garvivo.android.memorascal.common.AlarmScheduler;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmTest extends AppTestBase {

    /** Tools → Alarm on the memo shown. */
    private static View openAlarm(MainActivity a) {
        click(a.getWindow().getDecorView(), R.id.LayoutTools);
        click(dialogContent(), R.id.LayoutAlarm);
        return dialogContent();
    }

    /** Tools → Alarm, then OK with these choices; returns the picked time. */
    private static long setAlarm(MainActivity a, boolean on, int day, boolean sound) {
        View d = openAlarm(a);
        ((CompoundButton) d.findViewById(R.id.ToggleAlarm)).setChecked(on);
        ((CompoundButton) d.findViewById(R.id.CheckAlarmSound)).setChecked(sound);
        ((DatePicker) d.findViewById(R.id.DatePickerAlarm)).updateDate(2099, Calendar.JUNE, day);
        TimePicker time = d.findViewById(R.id.TimePickerAlarm);
        time.setHour(9);
        time.setMinute(5);
        click(d, R.id.ButtonOk);
        // OK must close the dialog, so no showing dialog is left.
        assertNull(dialogContent());
        Calendar c = Calendar.getInstance();
        // clear zeroes seconds and milliseconds, so the expected time is exactly the picked minute
        // in the default time zone.
        c.clear();
        c.set(2099, Calendar.JUNE, day, 9, 5);
        return c.getTimeInMillis();
    }

    /** The memo alarms set in AlarmManager for memo id. */
    private static List<ScheduledAlarm> alarms(int id) {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        return shadowOf(am).getScheduledAlarms().stream().filter(s -> {
            Intent i = shadowOf(s.operation).getSavedIntent();
            // Only memo alarms for this id count; an intent without extra_memo_id reads as -1 and
            // is left out.
            return "action_memo_alarm".equals(i.getAction()) && i.getIntExtra("extra_memo_id", -1) == id;
        }).collect(Collectors.toList());
    }

    @Test
    public void alarmOnStoresSchedulesAndShowsTime() {
        MainActivity a = launch();
        long time = setAlarm(a, true, 15, false);

        assertTrue(prefs().isMemoAlarmEnabled(0));
        assertEquals(time, prefs().getMemoAlarmTime(0));
        assertFalse(prefs().isMemoAlarmSoundEnabled(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ImagePreviewAlarm).getVisibility());
        // en-US: month, day, year
        assertEquals("06/15/2099  9:05", ((TextView) a.findViewById(R.id.TextAlarmTime)).getText().toString());
        assertEquals(1, alarms(0).size());
        assertEquals(time, alarms(0).get(0).getTriggerAtMs());
    }

    /** A widget's memo, so that opening "that memo" needs the id in the notification's intent. */
    @Test
    public void firedAlarmPostsMemoNotificationOpeningThatMemo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PesoWidgetProvider.class, R.layout.widget_peso);
        prefs().setMemo(id, "Call mom");
        // launch(Intent) does not set the launch count itself, so it is set here to keep the
        // first-launch suggestion away.
        prefs().setLaunchNum(1);
        setAlarm(launch(new Intent(app, MainActivity.class).setData(Uri.parse("memorascal://widget/" + id))),
                true, 15, false);
        // Sending the stored PendingIntent fires the alarm by hand; idle lets the posted work run.
        alarms(id).get(0).operation.send();
        idle();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is looked up by tag action_memo_alarm and the memo id.
        Notification n = shadowOf(nm).getNotification("action_memo_alarm", id);
        assertEquals("Call mom", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With sound off the channel has no sound, and a fired alarm is also switched off in the
        // stored settings.
        assertNull(nm.getNotificationChannel(n.getChannelId()).getSound());
        assertFalse(prefs().isMemoAlarmEnabled(id));

        // Relaunching with the notification's own intent must open the widget's memo, with the
        // alarm icon gone since the alarm is spent.
        MainActivity opened = launch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("Call mom", ((TextView) opened.findViewById(R.id.TextPreviewMemo)).getText().toString());
        assertEquals(View.GONE, opened.findViewById(R.id.ImagePreviewAlarm).getVisibility());
    }

    @Test
    public void soundOnAlarmRingsOnItsChannel() throws Exception {
        setAlarm(launch(), true, 15, true);
        alarms(0).get(0).operation.send();
        idle();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification("action_memo_alarm", 0);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()).getSound());
    }

    @Test
    public void onReplacesSameMemoAlarmCancelKeepsItOffCancelsIt() {
        // A second memo's alarm, set before launch, shows that changing memo 0 does not touch
        // another id's alarm (checked at the end).
        prefs().setMemoAlarmTime(5, 4102444800000L); // 2100-01-01
        AlarmScheduler.schedule(RuntimeEnvironment.getApplication(), 5);
        MainActivity a = launch();

        setAlarm(a, true, 15, true);
        // Setting memo 0 again replaces its alarm: still one entry, now at the later time.
        long later = setAlarm(a, true, 20, true);
        assertEquals(1, alarms(0).size());
        assertEquals(later, alarms(0).get(0).getTriggerAtMs());
        View d = openAlarm(a);
        ((CompoundButton) d.findViewById(R.id.ToggleAlarm)).setChecked(false);
        // Cancel discards the unchecked toggle, so the alarm stays on and registered.
        click(d, R.id.ButtonCancel);
        assertTrue(prefs().isMemoAlarmEnabled(0));
        assertEquals(1, alarms(0).size());

        // OK with the toggle off clears the setting, removes the alarm and hides both preview
        // views.
        setAlarm(a, false, 20, true);
        assertFalse(prefs().isMemoAlarmEnabled(0));
        assertEquals(0, alarms(0).size());
        assertEquals(View.GONE, a.findViewById(R.id.ImagePreviewAlarm).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.TextAlarmTime).getVisibility());
        assertEquals(1, alarms(5).size());
    }
}
