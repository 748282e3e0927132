package org.garvivo.android.memorascal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.garvivo.android.memorascal.common.AppPreferences;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would: Robolectric creates MemoApplication from the manifest, and
 * MainActivity is launched with the launcher's intent or the one a widget or notification sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** A launch after the first, so that the first-launch suggestion does not cover the screen. */
    protected static MainActivity launch() {
        prefs().setLaunchNum(1);
        return launch(launcherIntent());
    }

    protected static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the newest dialog that is still showing, or null. */
    protected static View dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.LayoutRoot) : null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }
}
