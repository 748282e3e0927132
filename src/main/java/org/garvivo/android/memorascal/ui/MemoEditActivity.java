/*
 * Loads the chosen memo from AppPreferences into the text field. On Save it writes the field back
 * under the same id before closing, and Cancel closes without writing.
 */
package org.garvivo.android.memorascal.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import core.NotificationController;

import org.garvivo.android.memorascal.R;
import org.garvivo.android.memorascal.common.AppPreferences;

/**
 * Full-screen editor for the memo of extra_appwidget_id (0 is the app's own memo).
 */
public class MemoEditActivity extends Activity implements View.OnClickListener {
    private int appWidgetId;
    private EditText memoEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_NoTitleBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_edit);
        // Without the extra the id is 0, so a plain launch edits the app's own memo.
        this.appWidgetId = getIntent().getIntExtra("extra_appwidget_id", 0);
        this.memoEdit = findViewById(R.id.EditMemo);
        this.memoEdit.setText(AppPreferences.getInstance().getMemo(this.appWidgetId));
        findViewById(R.id.ButtonSave).setOnClickListener(this);
        findViewById(R.id.ButtonCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ButtonSave) {
            AppPreferences.getInstance().setMemo(this.appWidgetId, this.memoEdit.getText().toString());
            // ステータスバー通知の更新
            if (this.appWidgetId == 0 && AppPreferences.getInstance().isNotificationEnabled()) {
                // Only memo 0 is refreshed in the status bar, and only when that notification is
                // turned on; widget memos are stored without it.
                NotificationController.enable(getApplicationContext());
            }
        }
        finish();
    }
}
