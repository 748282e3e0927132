/*
 * Info screen that shows or hides its new-comic mark from the launching intent and closes on the
 * close button.
 */
package org.garvivo.android.memorascal.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.garvivo.android.memorascal.R;

/**
 * The info screen; extra_comic_badge true shows the new-comic mark.
 */
public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_NoTitleBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // A missing extra reads as false, and GONE also frees the mark's layout space instead of
        // leaving a blank gap.
        boolean badge = getIntent().getBooleanExtra("extra_comic_badge", false);
        findViewById(R.id.TextComicBadge).setVisibility(badge ? View.VISIBLE : View.GONE);
        findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
