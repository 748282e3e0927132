/*
 * Robolectric tests of the star gacha on MainActivity and of GachaActivity. Stars and the last
 * launch time are seeded in AppPreferences before each launch. Tests then check the star count,
 * the star images, the gacha button's drawable tag, dialogs found by their text, and the alarms
 * and notifications set at startup. RewardedAdManager's singleton is swapped by reflection so the
 * ad load can be held and released by hand, and tearDown swaps a plain manager back in.
 */
package org.garvivo.android.memorascal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import core.StickerCatalog;

import org.garvivo.android.memorascal.common.RewardedAdManager;
import org.garvivo.android.memorascal.ui.GachaActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TreeSet;

public class GachaTest extends AppTestBase {
    private static final long MIN5 = 300000L;
    private static final long HOURS3 = 3 * 3600000L;

    /** Loads only on finish(), so the loading state can be seen. */
    private static class SlowAds extends RewardedAdManager {
        /**
         * The activity and callback of the held load, used by finish and by tests that answer the
         * callback directly.
         */
        Activity activity;
        RewardedAdCallback callback;

        @Override
        public void loadAd(Activity activity, RewardedAdCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        void finish() {
            // Passes the held activity and callback to the real load, so its result reaches
            // MainActivity's callback late.
            super.loadAd(this.activity, this.callback);
        }
    }

    private static <T extends RewardedAdManager> T useAds(T ads) throws Exception {
        // INSTANCE is private and not final, so reflection can replace the instance getInstance
        // returns.
        Field field = RewardedAdManager.class.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        field.set(null, ads);
        return ads;
    }

    @Before
    public void setUp() {
        // Turns off the first-gacha intro and marks a later launch, so neither dialog covers the
        // screen in tests that do not ask for it.
        prefs().setFirstGameGacha(false);
        prefs().setLaunchNum(1);
    }

    @After
    public void tearDown() throws Exception {
        // The manager's constructor is protected, hence the empty anonymous subclass; later tests
        // get a manager without the hand-held load.
        useAds(new RewardedAdManager() { });
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static ActivityController<MainActivity> start(int stars, long sinceLaunch) {
        prefs().setGameGachaStar(stars);
        // The last launch lies sinceLaunch in the past, which the recharge tests count toward new
        // stars.
        prefs().setLastLaunchTime(now() - sinceLaunch);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        idle();
        return controller;
    }

    private static void resume(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        idle();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tapGacha(Activity a) {
        click(a.getWindow().getDecorView(), R.id.LayoutGacha);
    }

    private static int gachaTag(Activity a) {
        return (int) a.findViewById(R.id.ImageGacha).getTag();
    }

    private static boolean dialogShows(int id) {
        ArrayList<View> found = new ArrayList<>();
        dialogContent().findViewsWithText(found, str(id), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private static ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void starsRechargeOnePerFiveMinutesKeepCarryAndCapDropsIt() {
        // Expected: 550000 ms since launch plus 250000 carried is 800000. That is two full periods
        // of 300000 with 200000 left over, so 1 star becomes 3 and about 200000 is carried.
        prefs().setRecoverTimeForStar(250000);
        ActivityController<MainActivity> controller = start(1, 550000);
        assertEquals(3, prefs().getGameGachaStar());
        assertTrue(shown(controller.get(), R.id.ImageStar3) && !shown(controller.get(), R.id.ImageStar4));
        assertEquals(200000, prefs().getRecoverTimeForStar(), 60000);

        // Again two periods plus the 200000 carry: 3 + 2 would be 5, so the count stops at 4 and
        // the carry is dropped.
        prefs().setLastLaunchTime(now() - 2 * MIN5);
        resume(controller);
        assertEquals(4, prefs().getGameGachaStar());
        assertEquals(0, prefs().getRecoverTimeForStar());
    }

    @Test
    public void veryFirstGachaTapOnlyShowsIntro() {
        prefs().setFirstGameGacha(true);
        MainActivity activity = start(4, 0).get();
        tapGacha(activity);
        assertTrue(dialogShows(R.string.gacha_first_message));
        assertEquals(4, prefs().getGameGachaStar());
    }

    @Test
    public void gachaTapSpendsOneStarAndOpensGacha() {
        MainActivity activity = start(2, 0).get();
        tapGacha(activity);
        assertEquals(1, prefs().getGameGachaStar());
        assertTrue(shown(activity, R.id.ImageStar1) && !shown(activity, R.id.ImageStar2));
        assertEquals(GachaActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gachaDrawUnlocksMarksNewShowsAndCloses() {
        StickerCatalog cat = StickerCatalog.getInstance();
        cat.setCharacterUnlocked(0, false);
        cat.setItemUnlocked(0, false);
        GachaActivity gacha = Robolectric.buildActivity(GachaActivity.class).setup().get();
        ArrayList<String> drawn = new ArrayList<>();
        // Every entry both unlocked and marked new is collected as its expected result text; the
        // list must hold just the shown line.
        for (int i = 0; i < 137; i++) {
            boolean c = i < 117;
            int k = c ? i : i - 117;
            if (c ? cat.isCharacterUnlocked(k) && cat.isCharacterNew(k) : cat.isItemUnlocked(k) && cat.isItemNew(k)) {
                drawn.add(str(R.string.ui_gacha_new, str(c ? R.string.ui_gacha_character : R.string.ui_gacha_item), k + 1));
            }
        }
        assertEquals("[" + ((TextView) gacha.findViewById(R.id.TextGachaResult)).getText() + "]", drawn.toString());
        assertTrue(prefs().isKisekaeBadge());
        gacha.findViewById(R.id.ButtonClose).performClick();
        assertTrue(gacha.isFinishing());
    }

    @Test
    public void noStarsWithinThreeHoursOfRewardShowsNotEnoughStars() {
        // One minute short of three hours since the last reward, so no free draw is offered.
        prefs().setLastRewardVideoTime(now() - HOURS3 + 60000);
        MainActivity activity = start(0, 0).get();
        tapGacha(activity);
        assertTrue(dialogShows(R.string.not_enough_star));
    }

    @Test
    public void freeGachaLoadsAdOrFallsBackAndRewardFillsStarsAndTellsOnce() throws Exception {
        SlowAds ads = useAds(new SlowAds());
        // One minute past three hours, so the free draw through a rewarded ad is offered.
        prefs().setLastRewardVideoTime(now() - HOURS3 - 60000);
        ActivityController<MainActivity> controller = start(0, 0);
        MainActivity activity = controller.get();
        assertEquals(R.drawable.btn_reward_disable, gachaTag(activity));
        // Tapping while the ad is still loading shows no dialog.
        tapGacha(activity);
        assertNull(dialogContent());
        // A failed load falls back to the ordinary gacha drawable.
        ads.callback.onAdFailed();
        assertEquals(R.drawable.btn_gachya, gachaTag(activity));

        // After a resume, finish completes the held load and the button shows the reward drawable.
        resume(controller);
        ads.finish();
        assertEquals(R.drawable.btn_reward, gachaTag(activity));
        // A tap now shows the ad; the reward fills all four stars and stamps the reward time.
        tapGacha(activity);
        assertEquals(4, prefs().getGameGachaStar());
        assertEquals(now(), prefs().getLastRewardVideoTime(), 60000);

        // The reward message appears on the next resume and, once dismissed, not on the one after,
        // leaving the ordinary gacha button.
        resume(controller);
        assertTrue(dialogShows(R.string.reward_rewarded_meesage));
        click(dialogContent(), R.id.ButtonPositive);
        resume(controller);
        assertNull(dialogContent());
        assertEquals(R.drawable.btn_gachya, gachaTag(activity));
    }

    @Test
    public void startupRegistersPushesThatPostAndOpenMainScreen() {
        prefs().setBonusStamp("10,20,30,40");
        start(2, 60000);
        ScheduledAlarm full = alarm("action_local_push");
        ScheduledAlarm bonus = alarm("action_local_push_bouns");
        // Expected with no carry: launched 60000 ms ago with 2 stars, so full at launch + 2 ×
        // 300000; the bonus push is due a day from now.
        assertEquals(now() - 60000 + 2 * MIN5, full.triggerAtTime, 30000);
        assertEquals(now() + 24 * 3600000L, bonus.triggerAtTime, 30000);
        alarms().fireAlarm(full);
        alarms().fireAlarm(bonus);
        idle();
        TreeSet<String> actions = new TreeSet<>();
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            actions.add(open.getAction());
            // Only the bonus notification's intent opens the single-day bonus, and launching it
            // must show the bonus dialog.
            if (open.getAction().endsWith("bouns")) {
                assertTrue(open.getBooleanExtra("extra_key_is_single", false));
                launch(open);
            }
        }
        assertEquals("[action_local_push, action_local_push_bouns]", actions.toString());
        assertTrue(dialogShows(R.string.dialog_bouns_1day_title));

        // With gacha notifications off, startup cancels the full-star push and registers none.
        prefs().setGachaNotificationEnabled(false);
        start(2, 60000);
        assertNull(alarm("action_local_push"));
    }
}
