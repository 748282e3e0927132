/*
 * Covers the settings dialog, the hint bar, the info badge, the banner and the app-open ad on
 * MainActivity under Robolectric. Tests launch through start(), which keeps the activity for the
 * tap and started helpers. They then check stored preferences, view colours and visibility, and
 * the data URIs of started activities. Click sounds are counted by the ClickAudio shadow, enabled
 * per test with @Config, and vibration by Robolectric's vibrator shadow. The info-badge test reads
 * the real calendar, so its expectations differ on Wednesdays.
 */
package org.garvivo.android.memorascal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowResolveInfo.newResolveInfo;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;

import org.garvivo.android.memorascal.common.ArtsOpenAdManager;
import org.garvivo.android.memorascal.ui.InfoActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTestBase {
    /**
     * Opened by the game row, by the banner's own image and text, and by the download button when
     * no store app resolves the details URI.
     */
    private static final String MAKER_PAGE = "market://search?q=pub:Garvivo";
    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;

    // Counts key clicks (the stock shadow drops them).
    @Implements(AudioManager.class)
    public static class ClickAudio extends ShadowAudioManager {
        /**
         * Static because Robolectric creates the shadow instance itself; the test resets it to 0
         * before launching.
         */
        static int clicks;

        @Implementation
        protected void playSoundEffect(int effect) {
            // Each requested sound effect counts as one click, whatever its type.
            clicks++;
        }
    }

    private MainActivity activity;

    private void start() {
        // Kept in a field so tap() and started() act on the latest launch; calling start() again
        // replaces it.
        this.activity = launch();
    }

    private void tap(int id) {
        click(this.activity.getWindow().getDecorView(), id);
    }

    private static void tapDialog(int id) {
        click(dialogContent(), id);
    }

    private static int bgColor(View view) {
        // Swatches and bars are expected to carry ColorDrawable backgrounds; anything else fails
        // the cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private String started() {
        // Each call takes one entry off Robolectric's queue of activities started from the kept
        // activity.
        return shadowOf(this.activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void backgroundSwatchStoresAppliesAndMovesHighlight() {
        start();
        tap(R.id.LayoutSetting);
        View pref = dialogContent();
        // The fifth background swatch and the seventh menu swatch store zero-based 4 and 6 and
        // recolour the top and bottom bars.
        click(pref, R.id.ImageBgColor05);
        click(pref, R.id.ImageMenuButtonBgColor07);
        assertEquals(4, prefs().getMainBack());
        assertEquals(6, prefs().getMainMenuButtonBack());
        assertEquals(activity.getColor(R.color.main_back_05), bgColor(activity.findViewById(R.id.LayoutTop)));
        assertEquals(activity.getColor(R.color.menu_back_07), bgColor(activity.findViewById(R.id.LayoutBottom)));
        // The chosen swatch gets the 0xFFDDDDDD highlight, and an unchosen one a colour of 0.
        assertEquals(0xFFDDDDDD, bgColor(pref.findViewById(R.id.ImageBgColor05)));
        assertEquals(0, bgColor(pref.findViewById(R.id.ImageBgColor03)));
    }

    @Test
    @Config(shadows = ClickAudio.class)
    public void soundAndVibrationTogglesDriveClickFeedback() {
        ClickAudio.clicks = 0;
        start();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        tap(R.id.LayoutSetting);
        // With the defaults, closing plays one click and does not vibrate.
        tapDialog(R.id.ButtonClose);
        assertEquals(1, ClickAudio.clicks);
        assertEquals(0, vibrator.getMilliseconds());

        tap(R.id.LayoutSetting);
        // After both toggles are flipped, the count stays at 1 across the toggle taps and the
        // close, and the close vibrates for 30 ms.
        tapDialog(R.id.ToggleSound);
        tapDialog(R.id.ToggleVibration);
        tapDialog(R.id.ButtonClose);
        assertEquals(1, ClickAudio.clicks);
        assertEquals(30, vibrator.getMilliseconds());
    }

    @Test
    public void gachaNotificationStoredOnlyWithPermission() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(NOTIFY);
        prefs().setGachaNotificationEnabled(false);
        start();
        // The permission is granted at launch but denied before the tap, so switching on requests
        // it with code 1 and leaves both the toggle and the preference off.
        app.denyPermissions(NOTIFY);
        tap(R.id.LayoutSetting);
        CompoundButton toggle = dialogContent().findViewById(R.id.ToggleGachaNotification);
        toggle.performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(toggle.isChecked());
        assertFalse(prefs().isGachaNotificationEnabled());

        // Granting it lets the same toggle store the flag.
        app.grantPermissions(NOTIFY);
        toggle.performClick();
        assertTrue(prefs().isGachaNotificationEnabled());
    }

    @Test
    public void firstLaunchSuggestsWidgetOnceWithoutNoDisplayRow() {
        // The first launcher launch shows the widget suggestion with the no-display row hidden; a
        // second launch adds no dialog.
        launch(launcherIntent());
        assertEquals(View.GONE, dialogContent().findViewById(R.id.LayoutNoDisplay).getVisibility());
        int shown = ShadowDialog.getShownDialogs().size();
        launch(launcherIntent());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void hintBarOffersWidgetHowtoThenStampHint() {
        start();
        tap(R.id.LayoutHowToSetup);
        View suggest = dialogContent();
        // Opened from the hint bar, the suggestion shows the no-display row.
        assertEquals(View.VISIBLE, suggest.findViewById(R.id.LayoutNoDisplay).getVisibility());
        click(suggest, R.id.ButtonHowto);
        // the how-to dialog is on top
        assertNull(dialogContent().findViewById(R.id.ButtonHowto));

        // Choosing not to show it again and closing hides the hint bar; on the next launch the bar
        // leads to the stamp hint with its download button.
        click(suggest, R.id.ToggleNoDisplay);
        click(suggest, R.id.ButtonClose);
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutHowToSetupBase).getVisibility());
        start();
        tap(R.id.LayoutHowToSetup);
        assertNotNull(dialogContent().findViewById(R.id.ButtonDownload));
    }

    @Test
    public void stampHintHonoursNoDisplayAndOpensStore() {
        prefs().setHowtoSetupEnabled(false);
        start();
        tap(R.id.LayoutHowToSetup);
        // With the widget how-to off, the bar opens the stamp hint; with no store app registered,
        // download falls back to the maker page and the hint stays enabled.
        tapDialog(R.id.ButtonDownload);
        assertEquals(MAKER_PAGE, started());
        assertTrue(prefs().isSuggestStampEnabled());

        tap(R.id.LayoutHowToSetup);
        tapDialog(R.id.ToggleNoDisplay);
        tapDialog(R.id.ButtonClose);
        assertFalse(prefs().isSuggestStampEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutHowToSetupBase).getVisibility());

        // Once a store resolves this package's details URI, download targets the stamp app's
        // details page with this package as an encoded referrer, "=" written as %3D.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())), newResolveInfo("Store", "store"));
        tap(R.id.LayoutHowToSetup);
        tapDialog(R.id.ButtonDownload);
        assertEquals("market://details?id=org.garvivo.android.catlinestamp&referrer=utm_source%3D"
                + activity.getPackageName(), started());
    }

    @Test
    public void infoBadgeOnUnseenWednesdayClearedAndPassed() {
        // Depends on the device clock: the badge is expected only when today is a Wednesday and
        // the last-shown day is 0.
        Calendar today = Calendar.getInstance();
        boolean wednesday = today.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY;
        int day = today.get(Calendar.DAY_OF_YEAR);
        prefs().setLastShowComicNewDay(0);
        start();
        View badge = activity.findViewById(R.id.ImageBadgeInfo);
        assertEquals(wednesday ? View.VISIBLE : View.GONE, badge.getVisibility());
        tap(R.id.LayoutInfo);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // The default passed is the opposite of the expected value, so a missing extra also fails.
        assertEquals(wednesday, info.getBooleanExtra("extra_comic_badge", !wednesday));
        assertEquals(View.GONE, badge.getVisibility());
        // Opening Info hides the badge and, on a Wednesday only, records today's day of the year.
        assertEquals(wednesday ? day : 0, prefs().getLastShowComicNewDay());

        // With today already recorded, a new launch shows no badge.
        prefs().setLastShowComicNewDay(day);
        assertEquals(View.GONE, launch().findViewById(R.id.ImageBadgeInfo).getVisibility());
    }

    @Test
    public void bannerShownAndGameAndOwnBannerOpenMakersPage() {
        start();
        ViewGroup container = activity.findViewById(R.id.adView_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The banner container is shown and holds an AdView as its first child.
        assertTrue(container.getChildAt(0) instanceof AdView);
        // Each tap is checked against the next queued start.
        for (int id : new int[]{R.id.LayoutGame, R.id.ImageAd, R.id.TextAd}) {
            tap(id);
            assertEquals(MAKER_PAGE, started());
        }
    }

    // The stand-in's ad is replaced once shown and dismissed.
    private static Object openAd() {
        // Reads the private appOpenAd field of the ad manager singleton through reflection, so
        // identities can be compared before and after.
        return ReflectionHelpers.getField(ArtsOpenAdManager.getInstance(), "appOpenAd");
    }

    // ProcessLifecycleOwner is static: only the first start in a run gets ON_START.
    @Test
    public void appOpenAdShownWhenAppComesToForeground() {
        // Runs the androidx startup provider under this authority, as the app process would at
        // start.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "org.garvivo.android.memorascal.androidx-startup");
        // Only create() runs before the ad is captured, so the captured object is the one held
        // before the app comes to the foreground; start() and idle() then let the foreground path
        // run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).create();
        Object loaded = openAd();
        controller.start();
        idle();
        assertNotSame(loaded, openAd());
    }
}
