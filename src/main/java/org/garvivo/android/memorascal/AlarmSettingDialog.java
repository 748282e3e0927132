/*
 * Edits the alarm of the memo given by id, the same id the widgets and AlarmReceiver use, in a
 * ContentDialog. show fills the toggles and pickers from AppPreferences. The OK handler writes all
 * three alarm settings back before reporting the on state to the listener, and every other way out
 * goes through cancel and reports onCancel. The dialog schedules nothing itself.
 */
package org.garvivo.android.memorascal;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import org.garvivo.android.memorascal.common.AppPreferences;
import org.garvivo.android.memorascal.common.ContentDialog;

/**
 * Sets one memo's alarm: on or off, date and time, sound. Only OK stores anything.
 */
public class AlarmSettingDialog {
    public interface AlarmSettingListener {
        void onResult(boolean alarmOn);

        void onCancel();
    }

    private Context context;
    private int id;

    /**
     * The context must be able to host a dialog; id 0 is the status bar memo, and other ids are
     * widget ids.
     */
    public AlarmSettingDialog(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    /**
     * setCurrentHour, getCurrentHour and the minute pair are deprecated from API 23, where their
     * replacements first appear.
     */
    @SuppressWarnings("deprecation")
    public void show(final AlarmSettingListener listener) {
        final AppPreferences prefs = AppPreferences.getInstance();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_alarm_setting, null);
        final ContentDialog dialog = new ContentDialog(this.context);
        dialog.setContent(view);

        final CompoundButton toggleAlarm = view.findViewById(R.id.ToggleAlarm);
        final CompoundButton toggleSound = view.findViewById(R.id.CheckAlarmSound);
        final DatePicker datePicker = view.findViewById(R.id.DatePickerAlarm);
        final TimePicker timePicker = view.findViewById(R.id.TimePickerAlarm);
        toggleAlarm.setChecked(prefs.isMemoAlarmEnabled(this.id));
        toggleSound.setChecked(prefs.isMemoAlarmSoundEnabled(this.id));

        // The stored time, or now when none is stored or it has passed.
        Calendar calendar = Calendar.getInstance();
        long time = prefs.getMemoAlarmTime(this.id);
        // A stored time two days ahead is shown, while a stored 0 or a time an hour ago leaves the
        // pickers on now.
        if (time > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(time);
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this.context));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        view.findViewById(R.id.ButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                // DatePicker months are 0-based like Calendar's, so they pass through unchanged.
                // Seconds are zeroed here and milliseconds below, so 9:30 is stored as exactly
                // 09:30:00.000.
                picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                picked.set(Calendar.MILLISECOND, 0);
                boolean on = toggleAlarm.isChecked();
                prefs.setMemoAlarmEnabled(AlarmSettingDialog.this.id, on);
                // The time is stored even when the alarm is toggled off, so the next show starts
                // from it if it is still ahead.
                prefs.setMemoAlarmTime(AlarmSettingDialog.this.id, picked.getTimeInMillis());
                prefs.setMemoAlarmSoundEnabled(AlarmSettingDialog.this.id, toggleSound.isChecked());
                // dismiss, unlike cancel, does not report onCancel.
                dialog.dismiss();
                listener.onResult(on);
            }
        });
        view.findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.show();
    }
}
