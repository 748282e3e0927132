/*
 * Drives MainActivity through Robolectric to check the Kisekae picker dialog and the bonus-stamp
 * flow, seeding state through prefs() and the StickerCatalog singleton CAT before each launch.
 * Helpers read back which resource a drawable or background came from and build bonus intents.
 * Another helper swaps the AppPreferences singleton to mimic a restart, so assertions can tell
 * stored state from state held in memory. Kisekae tests open the dialog through openKisekae and
 * then tap thumbnails and buttons. Bonus tests set the pending stamp list and bonus day, launch
 * with a bonus intent, and check the dialog and what was unlocked, marked new and kept.
 */
package org.garvivo.android.memorascal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import core.BonusManager;
import core.StickerCatalog;

import org.garvivo.android.memorascal.common.AppPreferences;
import org.garvivo.android.memorascal.ui.GachaActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class KisekaeBonusTest extends AppTestBase {
    /**
     * Shared singleton: tests flip the unlock and new flags on it directly and read them back
     * after the app has acted.
     */
    private static final StickerCatalog CAT = StickerCatalog.getInstance();

    private static int image(View root, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was loaded from, so a
        // tile can be compared with an R.drawable constant.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int back(View root, int id) {
        // Same check for a background, used to see which tile carries the focus frame and which
        // art the preview shows.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** A new AppPreferences reads what was stored, as after the app is restarted. */
    private static void restart() throws Exception {
        // Replaces the private static INSTANCE through reflection with a newly initialised object,
        // so anything read afterwards comes from storage and not from fields cached by the old
        // object.
        Field field = AppPreferences.class.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        AppPreferences fresh = new AppPreferences() { };
        fresh.init(RuntimeEnvironment.getApplication());
        field.set(null, fresh);
    }

    private static Intent bonus(boolean single) {
        // Stores launch number 1 before the launch; the boolean extra chooses between the
        // single-stamp and four-stamp bonus, as the two dialog titles in the tests show.
        prefs().setLaunchNum(1);
        return new Intent("action_local_push_bouns").putExtra("extra_key_is_single", single);
    }

    /** Character 117 unlocked and new, the badge set. */
    private static MainActivity openKisekae() {
        CAT.setCharacterUnlocked(116, true);
        CAT.setCharacterNew(116, true);
        prefs().setKisekaeBadge(true);
        // A known memo, so the dialog's preview text can be checked.
        prefs().setMemo(0, "Hello");
        MainActivity activity = launch();
        // Checked before the click, so the later GONE assertion proves that opening the dialog
        // cleared the badge.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageBadgeKisekae).getVisibility());
        click(activity.getWindow().getDecorView(), R.id.LayoutKisekae);
        return activity;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void kisekaeShowsKeysForLockedArtAndClearsBadge() {
        MainActivity activity = openKisekae();
        assertEquals(View.GONE, activity.findViewById(R.id.ImageBadgeKisekae).getVisibility());
        assertFalse(prefs().isKisekaeBadge());
        View d = dialogContent();
        // Locked slots show a key image for each category (sticky, character, item), while the
        // unlocked index 116 shows its own art; thumbnail names are one above the catalogue index,
        // e.g. 116 shows ..._117 and 40 shows ..._041.
        assertEquals(R.drawable.memo_back_key_thumb, image(d, R.id.ImageStickyThumb02));
        assertEquals(R.drawable.peso_key_thumb, image(d, R.id.ImageCharacterThumb02));
        assertEquals(R.drawable.img_character_117_thumb, image(d, R.id.ImageCharacterThumb117));
        assertEquals(R.drawable.item_key_thumb, image(d, R.id.ImageItemThumb02));
        assertEquals("Hello", text(d, R.id.TextPreviewMemo));
        // The sixth column lies inside the dialog's visible width.
        int[] at = new int[2];
        View tile = d.findViewById(R.id.ImageCharacterThumb06);
        tile.getLocationInWindow(at);
        assertTrue(tile.getWidth() > 0);
        assertTrue(at[0] + tile.getWidth() <= d.getRootView().getWidth());
    }

    @Test
    public void kisekaeTapMovesFocusAndPreviewOrOpensLockedDialog() {
        openKisekae();
        View d = dialogContent();
        // Child 1 of the tile's frame is an overlay that is visible while the character is flagged
        // new.
        FrameLayout frame = (FrameLayout) d.findViewById(R.id.ImageCharacterThumb117).getParent();
        assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
        click(d, R.id.ImageCharacterThumb117);
        // Tapping moves the focus frame to the tapped tile, while tile 01 is not framed. The
        // preview switches to the character's full drawable, and the new flag is cleared in the
        // catalogue.
        assertEquals(R.drawable.img_focus_sticky, back(d, R.id.ImageCharacterThumb117));
        assertNotEquals(R.drawable.img_focus_sticky, back(d, R.id.ImageCharacterThumb01));
        assertEquals(StickerCatalog.characterDrawables[116], back(d, R.id.ImagePreviewCharacter));
        assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
        assertFalse(CAT.isCharacterNew(116));

        // Item 02 is locked, so instead of moving the focus a dialog with the locked message
        // appears; exactly one view on top carries that text.
        click(d, R.id.ImageItemThumb02);
        ArrayList<View> found = new ArrayList<>();
        dialogContent().findViewsWithText(found, str(R.string.locked_message), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void kisekaeCancelKeepsAllAndSaveStoresAndRedraws() {
        View main = openKisekae().getWindow().getDecorView();
        click(dialogContent(), R.id.ImageCharacterThumb117);
        // Cancel drops the choice: slot 0 keeps character 0 and the main preview is unchanged.
        click(dialogContent(), R.id.ButtonCancel);
        assertNull(dialogContent());
        assertEquals(0, prefs().getPeso(0));
        assertEquals(StickerCatalog.characterDrawables[0], back(main, R.id.ImagePreviewCharacter));

        click(main, R.id.LayoutKisekae);
        click(dialogContent(), R.id.ImageCharacterThumb117);
        // Save writes index 116 into slot 0 and redraws the preview on the same decor view without
        // a relaunch.
        click(dialogContent(), R.id.ButtonSave);
        assertNull(dialogContent());
        assertEquals(116, prefs().getPeso(0));
        assertEquals(StickerCatalog.characterDrawables[116], back(main, R.id.ImagePreviewCharacter));
    }

    @Test
    public void fourBonusesUnlockAndMarkNewKeptAcrossRestart() throws Exception {
        // Four pending ids on bonus day 2, launched with the four-stamp intent.
        prefs().setBonusStamp("10,20,30,40");
        prefs().setBonusDay(2);
        launch(bonus(false));
        View d = dialogContent();
        assertEquals(str(R.string.dialog_bouns_title), text(d, R.id.TextBonusTitle));
        assertEquals(R.drawable.img_character_041_thumb, image(d, R.id.ImageStamp04));
        // Reading through a fresh AppPreferences shows that the badge, the emptied stamp list and
        // the day moving from 2 to 3 were stored, not only held in memory.
        restart();
        for (int id : new int[]{10, 20, 30, 40}) {
            assertTrue(CAT.isCharacterUnlocked(id) && CAT.isCharacterNew(id));
        }
        assertTrue(prefs().isKisekaeBadge());
        assertEquals("", prefs().getBonusStamp());
        assertEquals(3, prefs().getBonusDay());
    }

    @Test
    public void singleBonusOnDayOneByNewIntentGrantsFirstOnly() {
        prefs().setBonusStamp("10,20,30,40");
        prefs().setLaunchNum(1);
        // The bonus arrives through newIntent on an activity already set up from the launcher;
        // idle() runs the queued main-looper work before the dialog is looked up.
        Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().newIntent(bonus(true));
        idle();
        View d = dialogContent();
        assertEquals(str(R.string.dialog_bouns_1day_title), text(d, R.id.TextBonusTitle));
        assertEquals(R.drawable.img_character_011_thumb, image(d, R.id.ImageStamp01));
        // A single-stamp dialog has no second stamp view, only the first pending id, 10, is
        // unlocked and flagged, and the day becomes 2.
        assertNull(d.findViewById(R.id.ImageStamp02));
        assertTrue(CAT.isCharacterUnlocked(10) && CAT.isCharacterNew(10));
        assertFalse(CAT.isCharacterUnlocked(20) || CAT.isCharacterNew(20));
        assertEquals(2, prefs().getBonusDay());
    }

    @Test
    public void bonusGachaButtonSpendsStarAndOpensGacha() {
        prefs().setBonusStamp("10,20,30,40");
        prefs().setFirstGameGacha(false);
        prefs().setGameGachaStar(2);
        prefs().setLastLaunchTime(System.currentTimeMillis());
        // With two stars, the bonus dialog's gacha button spends one and starts GachaActivity.
        MainActivity activity = launch(bonus(true));
        click(dialogContent(), R.id.ButtonGacha);
        assertEquals(1, prefs().getGameGachaStar());
        assertEquals(GachaActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondBonusLaunchWithFewerThanFourLockedGrantsNothing() {
        // Unlocking indices 1 to 112 leaves 113 to 116 as the locked ones above zero, exactly
        // four, which the first bonus grants.
        for (int i = 1; i < 113; i++) {
            CAT.setCharacterUnlocked(i, true);
        }
        launch(bonus(false));
        for (int i = 113; i < 117; i++) {
            assertTrue(CAT.isCharacterUnlocked(i) && CAT.isCharacterNew(i));
        }
        click(dialogContent(), R.id.ButtonClose);
        // The badge is reset so the second launch can be seen not to set it.
        prefs().setKisekaeBadge(false);

        // Fewer than four remain locked, so the second bonus launch shows no dialog, leaves the
        // badge off and keeps the day at 2.
        launch(bonus(false));
        assertNull(dialogContent());
        assertFalse(prefs().isKisekaeBadge());
        assertEquals(2, prefs().getBonusDay());
    }

    @Test
    public void bonusPickIsFourDistinctLockedKeptUntilShown() throws Exception {
        // Unlocking 1 to 111 leaves 112 to 116, five candidates for four slots, so the pick must
        // be four different ids from that range.
        for (int i = 1; i < 112; i++) {
            CAT.setCharacterUnlocked(i, true);
        }
        List<Integer> pick = BonusManager.getPendingBonuses();
        assertEquals(4, new HashSet<>(pick).size());
        for (int id : pick) {
            assertTrue(id >= 112);
        }
        // The same list after a restart means the pick is stored until shown, not drawn again on
        // each call.
        restart();
        assertEquals(pick, BonusManager.getPendingBonuses());
    }

    @Test
    public void upgradeActionShowsMessage() {
        prefs().setLaunchNum(1);
        // The upgrade action, on a launch after the first, opens a message dialog with the upgrade
        // text.
        launch(new Intent("action_upgrade_notify"));
        assertEquals(str(R.string.upgrade_message), text(dialogContent(), R.id.TextMessage));
    }
}
