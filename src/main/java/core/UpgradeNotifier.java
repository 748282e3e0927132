/*
 * Builds and shows the upgrade dialog in one call and keeps nothing afterwards; its only button
 * cancels it.
 */
package core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.garvivo.android.memorascal.R;
import org.garvivo.android.memorascal.common.ContentDialog;

/**
 * Tells about the new version in a one-button message dialog.
 */
public class UpgradeNotifier {

    public static void show(Activity activity) {
        // Inflated with no parent and then handed to ContentDialog as its content; the message and
        // button are filled in after that.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_message_1button, null);
        final ContentDialog dialog = new ContentDialog(activity);
        dialog.setContent(dialogView);

        ((TextView) dialogView.findViewById(R.id.TextMessage)).setText(R.string.upgrade_message);
        Button button = dialogView.findViewById(R.id.ButtonPositive);
        button.setText(R.string.dialog_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
