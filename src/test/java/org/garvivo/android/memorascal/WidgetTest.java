/*
 * Tests the memo home-screen widgets under Robolectric, in a small and a big size that differ by
 * provider class and layout. Each test makes a widget through the shadow AppWidgetManager and
 * stores that widget's settings under its id. It then drives the widget by an update broadcast, a
 * tap, an activity pause, a pin request or a delete. It checks the drawn views, the started
 * intent, sent broadcasts, stored preferences and scheduled alarms. Several tests also store a
 * memo under id 0 and check that changing or clearing the widget's entries leaves it unchanged.
 */
package org.garvivo.android.memorascal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import core.StickerCatalog;

import org.garvivo.android.memorascal.common.AlarmScheduler;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * Each size pairs its provider with its own layout, and the returned id is the one the shadow
     * manager assigned; every preference in the tests is keyed by it.
     */
    private static int addWidget(boolean big) {
        return host().createWidget(big ? PesoWidgetProvider2.class : PesoWidgetProvider.class,
                big ? R.layout.widget_peso_big : R.layout.widget_peso);
    }

    private static TextView memoView(int id) {
        return host().getViewFor(id).findViewById(R.id.TextPreviewMemo);
    }

    /** Tapping the widget: the intent it starts. */
    private static Intent tap(int id) {
        // Clicks the preview container inside the inflated widget view, which fires the click
        // intent the provider set there.
        host().getViewFor(id).findViewById(R.id.LayoutPreview).performClick();
        idle();
        // Robolectric removes the intent from its queue of started activities as it returns it, so
        // a second tap reads a fresh one.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void eachSizeShowsItsOwnMemoWhenUpdated() {
        // Runs the same settings through both providers so each one's update path is checked.
        for (boolean big : new boolean[]{false, true}) {
            int id = addWidget(big);
            prefs().setMemo(id, "memo " + id);
            prefs().setKeyBack(id, 3);
            prefs().setMemoOpacity(id, 50);
            prefs().setPeso(id, 5);
            prefs().setItem(id, 7);
            prefs().setMemoTextColorIndex(id, 4);
            prefs().setMemoTextSize(id, 3);
            prefs().setMemoAlarmEnabled(id, true);
            Class<?> provider = big ? PesoWidgetProvider2.class : PesoWidgetProvider.class;
            // The explicit component and the single id mean only this provider redraws only this
            // widget.
            app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(app(), provider))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            idle();

            View view = host().getViewFor(id);
            TextView text = memoView(id);
            assertEquals("memo " + id, text.getText().toString());
            // Colour index 4 is expected to give the resource text_color_05.
            assertEquals(app().getColor(R.color.text_color_05), text.getCurrentTextColor());
            // Text size setting 3 is expected to draw at 22sp, compared in pixels through the
            // display density with a 0.01 tolerance.
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                    app().getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
            ImageView sticky = view.findViewById(R.id.ImagePreviewSticky);
            // KeyBack 3 selects entry 3 of the sticky drawables.
            assertEquals(StickerCatalog.stickyDrawables[3], resId(sticky));
            // Opacity 50 gives alpha 127, which matches 255 * 50 / 100 in integer arithmetic.
            assertEquals(127, sticky.getImageAlpha());
            // Peso 5 and item 7 index the character and item drawable tables directly.
            assertEquals(StickerCatalog.characterDrawables[5], resId(view.findViewById(R.id.ImagePreviewCharacter)));
            assertEquals(StickerCatalog.itemDrawables[7], resId(view.findViewById(R.id.ImagePreviewItem)));
            // With the memo alarm enabled, the alarm icon must be shown.
            assertEquals(View.VISIBLE, view.findViewById(R.id.ImagePreviewAlarm).getVisibility());
        }
    }

    private static int resId(View image) {
        // Reads the resource id the shadow drawable was built from; the cast throws
        // ClassCastException if the view is not an ImageView.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapOpensMainActivityOnThatMemoWithoutStatusBarToggle() {
        int id = addWidget(true);
        prefs().setMemo(id, "widget memo");
        // A memo under id 0 is stored to prove that edits made for the widget do not reach it.
        prefs().setMemo(0, "own memo");
        prefs().setLaunchNum(1);
        Intent intent = tap(id);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The widget id travels as the last path segment of the intent's data URI, and the is_big
        // extra is true because the widget is the big one.
        assertEquals(String.valueOf(id), intent.getData().getLastPathSegment());
        assertTrue(intent.getBooleanExtra("is_big", false));

        MainActivity activity = launch(intent);
        // The activity opened by this intent shows the widget's memo, not the one under id 0.
        assertEquals("widget memo", ((TextView) activity.findViewById(R.id.TextPreviewMemo)).getText().toString());
        click(activity.getWindow().getDecorView(), R.id.LayoutTools);
        // When the activity is opened from a widget, the tools dialog hides its status bar option.
        assertEquals(View.GONE, dialogContent().findViewById(R.id.LayoutStatusBar).getVisibility());
        click(activity.getWindow().getDecorView(), R.id.LayoutInput);
        ((EditText) dialogContent().findViewById(R.id.EditMemo)).setText("edited");
        click(dialogContent(), R.id.LayoutSave);
        // Saving writes to the widget's id and leaves the memo under id 0 as it was.
        assertEquals("edited", prefs().getMemo(id));
        assertEquals("own memo", prefs().getMemo(0));
    }

    @Test
    public void pauseTellsItsProviderWhichRedrawsThatWidget() {
        prefs().setLaunchNum(1);
        for (boolean big : new boolean[]{false, true}) {
            int id = addWidget(big);
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, tap(id)).setup();
            prefs().setMemo(id, "changed " + id);
            // Clearing first makes entry 0 the broadcast that pause sends.
            shadowOf(app()).clearBroadcastIntents();
            controller.pause();
            Intent sent = shadowOf(app()).getBroadcastIntents().get(0);
            assertEquals("action_pref_changed", sent.getAction());
            // The default of 0 only matters if the extra is missing; widget ids from the shadow
            // manager are expected to differ from it.
            assertEquals(id, sent.getIntExtra("appWidgetId", 0));
            assertEquals((big ? PesoWidgetProvider2.class : PesoWidgetProvider.class).getName(),
                    sent.getComponent().getClassName());
            // After delivery, the widget must show the memo changed before pause, so the provider
            // redraws from the stored preferences.
            idle();
            assertEquals("changed " + id, memoView(id).getText().toString());
        }
    }

    @Test
    public void pinDialogAsksLauncherAndToastsOnSuccess() {
        // Pin requests are enabled in the shadow manager so the launcher accepts them.
        host().setRequestPinAppWidgetSupported(true);
        MainActivity activity = launch();
        for (int layout : new int[]{R.id.LayoutWidget1, R.id.LayoutWidget2}) {
            click(activity.getWindow().getDecorView(), R.id.LayoutPinAppWidget);
            // Toasts are reset before each option so the latest toast belongs to this pin request.
            ShadowToast.reset();
            click(dialogContent(), layout);
            assertEquals(activity.getString(R.string.pin_app_widget_success), ShadowToast.getTextOfLatestToast());
        }
        ComponentName small = new ComponentName(app(), PesoWidgetProvider.class);
        ComponentName big = new ComponentName(app(), PesoWidgetProvider2.class);
        // Each of the two options pinned exactly one widget of its own provider.
        assertEquals(1, AppWidgetManager.getInstance(app()).getAppWidgetIds(small).length);
        assertEquals(1, AppWidgetManager.getInstance(app()).getAppWidgetIds(big).length);
    }

    @Test
    public void deletedWidgetLosesItsMemoAndAlarm() {
        int id = addWidget(false);
        prefs().setMemo(id, "gone");
        prefs().setMemoTextSize(id, 3);
        prefs().setMemoAlarmEnabled(id, true);
        // The alarm time is set a minute ahead so the scheduler has a future time to use.
        prefs().setMemoAlarmTime(id, System.currentTimeMillis() + 60000);
        prefs().setMemo(0, "kept");
        AlarmScheduler.schedule(app(), id);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Calls the provider's onReceive directly with the delete action, so the cleanup has run
        // before the checks.
        host().getAppWidgetProviderFor(id).onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals("", prefs().getMemo(id));
        // The text size reads 1 after deletion, not the 3 that was set.
        assertEquals(1, prefs().getMemoTextSize(id));
        assertFalse(prefs().isMemoAlarmEnabled(id));
        assertEquals(0, prefs().getMemoAlarmTime(id));
        assertEquals("kept", prefs().getMemo(0));
        // Deletion also cancels the alarm scheduled above.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
