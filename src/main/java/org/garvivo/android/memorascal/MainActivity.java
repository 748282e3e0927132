/*
 * Drives the main screen, which shows a preview of one memo (sticky background, character, item,
 * text and alarm time) and offers menus to type the memo, dress it up, change tools and settings,
 * and spend stars on a gacha. The memo shown is chosen by appWidgetId, which readLaunchIntent
 * takes from the launching intent's data URI, with 0 when there is none; every memo read and write
 * in AppPreferences is keyed by that id. Dialogs are inflated into ContentDialog and write their
 * choices straight to AppPreferences, and the refresh and update helpers then redraw the preview
 * from the stored values. On each resume refreshAll recharges stars by elapsed time, redraws the
 * preview and decides whether the gacha button offers a rewarded ad. On pause a broadcast asks the
 * launching widget, if any, to redraw.
 */
package org.garvivo.android.memorascal;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.garvivo.android.memorascal.common.AlarmScheduler;
import core.BonusManager;
import core.ColorResources;
import core.NotificationController;
import core.PermissionHelper;
import core.StickerCatalog;
import core.UpgradeNotifier;

import base.BaseActivity;

import org.garvivo.android.memorascal.common.AdBannerView;
import org.garvivo.android.memorascal.common.AdManager;
import org.garvivo.android.memorascal.common.AnalyticsTracker;
import org.garvivo.android.memorascal.common.AppPreferences;
import org.garvivo.android.memorascal.common.AppUtils;
import org.garvivo.android.memorascal.common.ArtsPinAppWidgetUtils;
import org.garvivo.android.memorascal.common.BannerAdHelper;
import org.garvivo.android.memorascal.common.ContentDialog;
import org.garvivo.android.memorascal.common.RewardedAdManager;
import org.garvivo.android.memorascal.common.StartupHelper;
import org.garvivo.android.memorascal.common.UiHandler;
import org.garvivo.android.memorascal.ui.GachaActivity;
import org.garvivo.android.memorascal.ui.InfoActivity;
import org.garvivo.android.memorascal.ui.MemoEditActivity;

public class MainActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult for speech input; onActivityResult only acts
     * on results that carry this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_VOICE_MEMO = 1480;

    /**
     * One click handler shared by the six bottom-menu layouts registered in initLayout; it
     * branches on the clicked view's id, and any other id does nothing.
     */
    private class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Every branch plays the click sound before acting, so the sound is heard even when
            // the action itself ends up doing nothing.
            int id = view.getId();
            if (id == R.id.LayoutInput) {
                playClickSound();
                showMemoInputDialog();
            } else if (id == R.id.LayoutKisekae) {
                playClickSound();
                // The stored badge flag is cleared only while the badge is visible, which keeps
                // flag and badge in step; grantBonusStickers sets the flag again and
                // updateKisekaeBadge shows the badge on the next resume.
                View imageBadgeKisekae = findViewById(R.id.ImageBadgeKisekae);
                if (imageBadgeKisekae.getVisibility() == View.VISIBLE) {
                    imageBadgeKisekae.setVisibility(View.GONE);
                    AppPreferences.getInstance().setKisekaeBadge(false);
                }
                showKisekaeDialog();
            } else if (id == R.id.LayoutGacha) {
                playClickSound();

                AnalyticsTracker.getInstance().logClick("button", "gacha");

                // The ImageGacha tag holds the drawable id last set by setGachaRewardLoading,
                // setGachaButtonReady or setGachaButtonNormal, and it is the button's real state.
                // btn_reward means an ad is loaded. btn_reward_disable means one is still loading,
                // so the tap is ignored. Anything else, including no tag yet (read as 0), uses a
                // gacha ticket.
                Object tag = findViewById(R.id.ImageGacha).getTag();
                // setTag stored an Integer, so this cast unboxes it; a tag of any other type would
                // throw here.
                int resId = tag == null ? 0 : (int) tag;
                if (resId == R.drawable.btn_reward) {
                    // Watching the ad to the end refills the stars to the maximum of 4 and stamps
                    // the reward time, so shouldOfferFreeGacha stays false until the stars are
                    // back to 0 and more than three hours have passed since this stamp.
                    RewardedAdManager.getInstance().showAd(MainActivity.this, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            RewardedAdManager.getInstance().clearReward();
                            // 広告を視聴したら星を最大にする
                            AppPreferences.getInstance().setGameGachaStar(4);
                            AppPreferences.getInstance().setLastRewardVideoTime(System.currentTimeMillis());
                        }
                    });
                } else if (resId != R.drawable.btn_reward_disable) {
                    // 読み込み中は何もしない
                    useGachaTicket();
                }
            } else if (id == R.id.LayoutTools) {
                playClickSound();
                // Tools and game taps are logged as clicks before their action runs; the
                // pin-widget tap below is not logged.
                AnalyticsTracker.getInstance().logClick("button", "tools");
                showMemoToolsDialog();
            } else if (id == R.id.LayoutGame) {
                playClickSound();
                AnalyticsTracker.getInstance().logClick("button", "game");
                AppUtils.openGameStore(MainActivity.this);
            } else if (id == R.id.LayoutPinAppWidget) {
                playClickSound();
                ArtsPinAppWidgetUtils.showPinWidgetDialog(MainActivity.this);
            }

        }
    }

    /**
     * Character thumbnail drawables in catalogue order, 117 entries, the same count as
     * characterThumbIds, so entry i belongs to slot i.
     */
    public final static int[] characterThumbDrawables = new int[]{
            R.drawable.img_character_001_thumb,
            R.drawable.img_character_002_thumb,
            R.drawable.img_character_003_thumb,
            R.drawable.img_character_004_thumb,
            R.drawable.img_character_005_thumb,
            R.drawable.img_character_006_thumb,
            R.drawable.img_character_007_thumb,
            R.drawable.img_character_008_thumb,
            R.drawable.img_character_009_thumb,
            R.drawable.img_character_010_thumb,
            R.drawable.img_character_011_thumb,
            R.drawable.img_character_012_thumb,
            R.drawable.img_character_013_thumb,
            R.drawable.img_character_014_thumb,
            R.drawable.img_character_015_thumb,
            R.drawable.img_character_016_thumb,
            R.drawable.img_character_017_thumb,
            R.drawable.img_character_018_thumb,
            R.drawable.img_character_019_thumb,
            R.drawable.img_character_020_thumb,
            R.drawable.img_character_021_thumb,
            R.drawable.img_character_022_thumb,
            R.drawable.img_character_023_thumb,
            R.drawable.img_character_024_thumb,
            R.drawable.img_character_025_thumb,
            R.drawable.img_character_026_thumb,
            R.drawable.img_character_027_thumb,
            R.drawable.img_character_028_thumb,
            R.drawable.img_character_029_thumb,
            R.drawable.img_character_030_thumb,
            R.drawable.img_character_031_thumb,
            R.drawable.img_character_032_thumb,
            R.drawable.img_character_033_thumb,
            R.drawable.img_character_034_thumb,
            R.drawable.img_character_035_thumb,
            R.drawable.img_character_036_thumb,
            R.drawable.img_character_037_thumb,
            R.drawable.img_character_038_thumb,
            R.drawable.img_character_039_thumb,
            R.drawable.img_character_040_thumb,
            R.drawable.img_character_041_thumb,
            R.drawable.img_character_042_thumb,
            R.drawable.img_character_043_thumb,
            R.drawable.img_character_044_thumb,
            R.drawable.img_character_045_thumb,
            R.drawable.img_character_046_thumb,
            R.drawable.img_character_047_thumb,
            R.drawable.img_character_048_thumb,
            R.drawable.img_character_049_thumb,
            R.drawable.img_character_050_thumb,
            R.drawable.img_character_051_thumb,
            R.drawable.img_character_052_thumb,
            R.drawable.img_character_053_thumb,
            R.drawable.img_character_054_thumb,
            R.drawable.img_character_055_thumb,
            R.drawable.img_character_056_thumb,
            R.drawable.img_character_057_thumb,
            R.drawable.img_character_058_thumb,
            R.drawable.img_character_059_thumb,
            R.drawable.img_character_060_thumb,
            R.drawable.img_character_061_thumb,
            R.drawable.img_character_062_thumb,
            R.drawable.img_character_063_thumb,
            R.drawable.img_character_064_thumb,
            R.drawable.img_character_065_thumb,
            R.drawable.img_character_066_thumb,
            R.drawable.img_character_067_thumb,
            R.drawable.img_character_068_thumb,
            R.drawable.img_character_069_thumb,
            R.drawable.img_character_070_thumb,
            R.drawable.img_character_071_thumb,
            R.drawable.img_character_072_thumb,
            R.drawable.img_character_073_thumb,
            R.drawable.img_character_074_thumb,
            R.drawable.img_character_075_thumb,
            R.drawable.img_character_076_thumb,
            R.drawable.img_character_077_thumb,
            R.drawable.img_character_078_thumb,
            R.drawable.img_character_079_thumb,
            R.drawable.img_character_080_thumb,
            R.drawable.img_character_081_thumb,
            R.drawable.img_character_082_thumb,
            R.drawable.img_character_083_thumb,
            R.drawable.img_character_084_thumb,
            R.drawable.img_character_085_thumb,
            R.drawable.img_character_086_thumb,
            R.drawable.img_character_087_thumb,
            R.drawable.img_character_088_thumb,
            R.drawable.img_character_089_thumb,
            R.drawable.img_character_090_thumb,
            R.drawable.img_character_091_thumb,
            R.drawable.img_character_092_thumb,
            R.drawable.img_character_093_thumb,
            R.drawable.img_character_094_thumb,
            R.drawable.img_character_095_thumb,
            R.drawable.img_character_096_thumb,
            R.drawable.img_character_097_thumb,
            R.drawable.img_character_098_thumb,
            R.drawable.img_character_099_thumb,
            R.drawable.img_character_100_thumb,
            R.drawable.img_character_101_thumb,
            R.drawable.img_character_102_thumb,
            R.drawable.img_character_103_thumb,
            R.drawable.img_character_104_thumb,
            R.drawable.img_character_105_thumb,
            R.drawable.img_character_106_thumb,
            R.drawable.img_character_107_thumb,
            R.drawable.img_character_108_thumb,
            R.drawable.img_character_109_thumb,
            R.drawable.img_character_110_thumb,
            R.drawable.img_character_111_thumb,
            R.drawable.img_character_112_thumb,
            R.drawable.img_character_113_thumb,
            R.drawable.img_character_114_thumb,
            R.drawable.img_character_115_thumb,
            R.drawable.img_character_116_thumb,
            R.drawable.img_character_117_thumb,
    };

    /**
     * View ids of the 23 sticky-background slots in the dressing-up dialog; a slot's position here
     * is the sticky index saved with setKeyBack, so a stored index must stay below 23.
     */
    private static final int[] stickyThumbIds = new int[]{
            R.id.ImageStickyThumb01,
            R.id.ImageStickyThumb02,
            R.id.ImageStickyThumb03,
            R.id.ImageStickyThumb04,
            R.id.ImageStickyThumb05,
            R.id.ImageStickyThumb06,
            R.id.ImageStickyThumb07,
            R.id.ImageStickyThumb08,
            R.id.ImageStickyThumb09,
            R.id.ImageStickyThumb10,
            R.id.ImageStickyThumb11,
            R.id.ImageStickyThumb12,
            R.id.ImageStickyThumb13,
            R.id.ImageStickyThumb14,
            R.id.ImageStickyThumb15,
            R.id.ImageStickyThumb16,
            R.id.ImageStickyThumb17,
            R.id.ImageStickyThumb18,
            R.id.ImageStickyThumb19,
            R.id.ImageStickyThumb20,
            R.id.ImageStickyThumb21,
            R.id.ImageStickyThumb22,
            R.id.ImageStickyThumb23,
    };

    /**
     * View ids of the 117 character slots; a slot's position is the character index saved with
     * setPeso and passed to StickerCatalog.
     */
    private static final int[] characterThumbIds = new int[]{
            R.id.ImageCharacterThumb01,
            R.id.ImageCharacterThumb02,
            R.id.ImageCharacterThumb03,
            R.id.ImageCharacterThumb04,
            R.id.ImageCharacterThumb05,
            R.id.ImageCharacterThumb06,
            R.id.ImageCharacterThumb07,
            R.id.ImageCharacterThumb08,
            R.id.ImageCharacterThumb09,
            R.id.ImageCharacterThumb10,
            R.id.ImageCharacterThumb11,
            R.id.ImageCharacterThumb12,
            R.id.ImageCharacterThumb13,
            R.id.ImageCharacterThumb14,
            R.id.ImageCharacterThumb15,
            R.id.ImageCharacterThumb16,
            R.id.ImageCharacterThumb17,
            R.id.ImageCharacterThumb18,
            R.id.ImageCharacterThumb19,
            R.id.ImageCharacterThumb20,
            R.id.ImageCharacterThumb21,
            R.id.ImageCharacterThumb22,
            R.id.ImageCharacterThumb23,
            R.id.ImageCharacterThumb24,
            R.id.ImageCharacterThumb25,
            R.id.ImageCharacterThumb26,
            R.id.ImageCharacterThumb27,
            R.id.ImageCharacterThumb28,
            R.id.ImageCharacterThumb29,
            R.id.ImageCharacterThumb30,
            R.id.ImageCharacterThumb31,
            R.id.ImageCharacterThumb32,
            R.id.ImageCharacterThumb33,
            R.id.ImageCharacterThumb34,
            R.id.ImageCharacterThumb35,
            R.id.ImageCharacterThumb36,
            R.id.ImageCharacterThumb37,
            R.id.ImageCharacterThumb38,
            R.id.ImageCharacterThumb39,
            R.id.ImageCharacterThumb40,
            R.id.ImageCharacterThumb41,
            R.id.ImageCharacterThumb42,
            R.id.ImageCharacterThumb43,
            R.id.ImageCharacterThumb44,
            R.id.ImageCharacterThumb45,
            R.id.ImageCharacterThumb46,
            R.id.ImageCharacterThumb47,
            R.id.ImageCharacterThumb48,
            R.id.ImageCharacterThumb49,
            R.id.ImageCharacterThumb50,
            R.id.ImageCharacterThumb51,
            R.id.ImageCharacterThumb52,
            R.id.ImageCharacterThumb53,
            R.id.ImageCharacterThumb54,
            R.id.ImageCharacterThumb55,
            R.id.ImageCharacterThumb56,
            R.id.ImageCharacterThumb57,
            R.id.ImageCharacterThumb58,
            R.id.ImageCharacterThumb59,
            R.id.ImageCharacterThumb60,
            R.id.ImageCharacterThumb61,
            R.id.ImageCharacterThumb62,
            R.id.ImageCharacterThumb63,
            R.id.ImageCharacterThumb64,
            R.id.ImageCharacterThumb65,
            R.id.ImageCharacterThumb66,
            R.id.ImageCharacterThumb67,
            R.id.ImageCharacterThumb68,
            R.id.ImageCharacterThumb69,
            R.id.ImageCharacterThumb70,
            R.id.ImageCharacterThumb71,
            R.id.ImageCharacterThumb72,
            R.id.ImageCharacterThumb73,
            R.id.ImageCharacterThumb74,
            R.id.ImageCharacterThumb75,
            R.id.ImageCharacterThumb76,
            R.id.ImageCharacterThumb77,
            R.id.ImageCharacterThumb78,
            R.id.ImageCharacterThumb79,
            R.id.ImageCharacterThumb80,
            R.id.ImageCharacterThumb81,
            R.id.ImageCharacterThumb82,
            R.id.ImageCharacterThumb83,
            R.id.ImageCharacterThumb84,
            R.id.ImageCharacterThumb85,
            R.id.ImageCharacterThumb86,
            R.id.ImageCharacterThumb87,
            R.id.ImageCharacterThumb88,
            R.id.ImageCharacterThumb89,
            R.id.ImageCharacterThumb90,
            R.id.ImageCharacterThumb91,
            R.id.ImageCharacterThumb92,
            R.id.ImageCharacterThumb93,
            R.id.ImageCharacterThumb94,
            R.id.ImageCharacterThumb95,
            R.id.ImageCharacterThumb96,
            R.id.ImageCharacterThumb97,
            R.id.ImageCharacterThumb98,
            R.id.ImageCharacterThumb99,
            R.id.ImageCharacterThumb100,
            R.id.ImageCharacterThumb101,
            R.id.ImageCharacterThumb102,
            R.id.ImageCharacterThumb103,
            R.id.ImageCharacterThumb104,
            R.id.ImageCharacterThumb105,
            R.id.ImageCharacterThumb106,
            R.id.ImageCharacterThumb107,
            R.id.ImageCharacterThumb108,
            R.id.ImageCharacterThumb109,
            R.id.ImageCharacterThumb110,
            R.id.ImageCharacterThumb111,
            R.id.ImageCharacterThumb112,
            R.id.ImageCharacterThumb113,
            R.id.ImageCharacterThumb114,
            R.id.ImageCharacterThumb115,
            R.id.ImageCharacterThumb116,
            R.id.ImageCharacterThumb117,
    };

    /**
     * View ids of the 20 item slots; a slot's position is the item index saved with setItem.
     */
    private static final int[] itemThumbIds = new int[]{
            R.id.ImageItemThumb01,
            R.id.ImageItemThumb02,
            R.id.ImageItemThumb03,
            R.id.ImageItemThumb04,
            R.id.ImageItemThumb05,
            R.id.ImageItemThumb06,
            R.id.ImageItemThumb07,
            R.id.ImageItemThumb08,
            R.id.ImageItemThumb09,
            R.id.ImageItemThumb10,
            R.id.ImageItemThumb11,
            R.id.ImageItemThumb12,
            R.id.ImageItemThumb13,
            R.id.ImageItemThumb14,
            R.id.ImageItemThumb15,
            R.id.ImageItemThumb16,
            R.id.ImageItemThumb17,
            R.id.ImageItemThumb18,
            R.id.ImageItemThumb19,
            R.id.ImageItemThumb20,
    };

    /**
     * The 11 top-background swatches of the settings dialog; a swatch's position is the index
     * saved with setMainBack and used in ColorResources.topBackgrounds.
     */
    private static final int[] bgColorIds = new int[]{
            R.id.ImageBgColor01,
            R.id.ImageBgColor02,
            R.id.ImageBgColor03,
            R.id.ImageBgColor04,
            R.id.ImageBgColor05,
            R.id.ImageBgColor06,
            R.id.ImageBgColor07,
            R.id.ImageBgColor08,
            R.id.ImageBgColor09,
            R.id.ImageBgColor10,
            R.id.ImageBgColor11,
    };

    /**
     * The 7 menu-bar swatches; a swatch's position is the index saved with setMainMenuButtonBack
     * and used in ColorResources.bottomBackgrounds.
     */
    private static final int[] menuButtonBgColorIds = new int[]{
            R.id.ImageMenuButtonBgColor01,
            R.id.ImageMenuButtonBgColor02,
            R.id.ImageMenuButtonBgColor03,
            R.id.ImageMenuButtonBgColor04,
            R.id.ImageMenuButtonBgColor05,
            R.id.ImageMenuButtonBgColor06,
            R.id.ImageMenuButtonBgColor07,
    };

    /**
     * Preview views of the main screen, looked up once in initLayout; every update*Preview and
     * apply* helper writes to them, so none of those may run before initLayout.
     */
    private ImageView previewStickyImage = null;
    private ImageView previewCharacterImage = null;
    private ImageView previewItemImage = null;
    private TextView previewMemoText = null;
    /**
     * Remaining-characters label of the main screen; showMemoInputDialog keeps its own local label
     * with the same name for the dialog.
     */
    private TextView limitText = null;
    /**
     * Root of the most recently inflated dressing-up dialog; the updateDialog*Preview helpers
     * search it, so they only work once showKisekaeDialog has set it.
     */
    private View kisekaeDialogView = null;

    /**
     * Selections currently highlighted in the dressing-up dialog; they are reloaded from
     * preferences whenever the dialog opens and written only by its Save button, so a cancelled
     * choice is dropped on the next open.
     */
    private int stickyIndex = 0;
    private int characterIndex = 0;
    private int itemIndex = 0;

    /**
     * Widget whose memo this screen edits, taken from the launch intent's data URI; 0 when there
     * is none, and only in that case are status-bar notification updates made.
     */
    private int appWidgetId = 0;

    /**
     * Memo field of the latest input dialog, kept so onActivityResult can insert speech text; it
     * still points at that field after the dialog has closed.
     */
    private EditText memoEdit = null;

    /**
     * Size picked in the size dialog: 0 large, 1 middle, 2 small, 3 extra large; it reaches
     * preferences only through the Yes button.
     */
    private int textSizeIndex = 1;

    /**
     * Set once onNewIntent has read a newer intent; getIntent still returns the first launch
     * intent, so without this flag onResume would switch appWidgetId back to the first widget. It
     * is never cleared.
     */
    private boolean newIntentReceived = false;

    /**
     * Taken from the launch intent's is_big extra; notifyWidgetPrefChanged uses it to pick
     * PesoWidgetProvider2 over PesoWidgetProvider.
     */
    private boolean isBigWidget = false;


    /**
     * Both paths need exactly four pending bonuses; null or any other count grants nothing and
     * shows no dialog. The single-day path grants only the first entry, the other path grants all
     * four. Each id unlocks the character at that index and marks it as new.
     */
    private void grantBonusStickers(boolean isDay1) {

        List<Integer> targetBonuses = BonusManager.getPendingBonuses();

        if (isDay1) {
            if (targetBonuses == null || targetBonuses.size() != 4) {
                return;
            }
            int id = targetBonuses.get(0);
            StickerCatalog.getInstance().setCharacterUnlocked(id, true);
            StickerCatalog.getInstance().setCharacterNew(id, true);
        } else {
            if (targetBonuses == null || targetBonuses.size() != 4) {
                return;
            }

            for (int i = 0; i < 4; i++) {
                int id = targetBonuses.get(i);
                StickerCatalog.getInstance().setCharacterUnlocked(id, true);
                StickerCatalog.getInstance().setCharacterNew(id, true);
            }
        }

        // 着せ替えバッジ表示
        AppPreferences.getInstance().setKisekaeBadge(true);

        // showBonusDialog indexes the same list for its images, entries 0 to 3 in the four-bonus
        // layout, which the size checks above keep in range.
        showBonusDialog(targetBonuses, isDay1);
    }

    /**
     * Builds the dressing-up dialog from a fresh layout on every call: three thumbnail grids
     * filled from StickerCatalog, new entries badged, the stored selections highlighted and
     * mirrored in the dialog's preview. Taps only move the selection fields; Save writes whichever
     * of the three differs from the stored value and redraws the main preview for it, Cancel
     * closes without writing.
     */
    private void showKisekaeDialog() {
        kisekaeDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_memo_kisekae, null);
        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(kisekaeDialogView);
        kisekaeDialogView.findViewById(R.id.ButtonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                // Each part is written and redrawn only if it changed, so opening and saving
                // without a new choice stores nothing.
                int back = AppPreferences.getInstance().getKeyBack(appWidgetId);
                if (stickyIndex != back) {
                    AppPreferences.getInstance().setKeyBack(appWidgetId, stickyIndex);
                    updateStickyPreview(stickyIndex);
                }
                int peso = AppPreferences.getInstance().getPeso(appWidgetId);
                if (characterIndex != peso) {
                    AppPreferences.getInstance().setPeso(appWidgetId, characterIndex);
                    updateCharacterPreview(characterIndex);
                    // A new character reaches the status-bar notification only for the in-app memo
                    // (id 0) and only while that notification is on; enable is called again so it
                    // is redrawn.
                    if (appWidgetId == 0) {
                        if (AppPreferences.getInstance().isNotificationEnabled()) {
                            // ステータスバー通知の更新
                            NotificationController.enable(getApplicationContext());
                        }
                    }

                }
                int item = AppPreferences.getInstance().getItem(appWidgetId);
                if (itemIndex != item) {
                    AppPreferences.getInstance().setItem(appWidgetId, itemIndex);
                    updateItemPreview(itemIndex);
                }
                dialog.cancel();
            }
        });

        kisekaeDialogView.findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                dialog.cancel();
            }
        });

        // Each thumbnail carries its array position as its tag, and the shared listener body reads
        // it back as the sticky index.
        final ImageView[] stickyThumbs = new ImageView[stickyThumbIds.length];
        StickerCatalog catalog = StickerCatalog.getInstance();
        for (int i = 0; i < stickyThumbs.length; i++) {

            stickyThumbs[i] = kisekaeDialogView.findViewById(stickyThumbIds[i]);
            stickyThumbs[i].setTag(i);
            stickyThumbs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    playClickSound();

                    int index = (int)v.getTag();
                    StickerCatalog catalog = StickerCatalog.getInstance();
                    if (catalog.isStickyUnlocked(index)) {     // 選択可能なものは選択可能とする
                        // stickyIndex still names the previously highlighted slot at this point,
                        // so its highlight is cleared before the field moves to the tapped index.
                        stickyThumbs[stickyIndex].setBackgroundColor(Color.TRANSPARENT);
                        stickyThumbs[index].setBackgroundResource(R.drawable.img_focus_sticky);
                        updateDialogStickyPreview(index);
                        stickyIndex = index;

                        // Selecting a new entry clears its catalog flag and hides the badge that
                        // addNewBadge put into the same parent frame.
                        if (catalog.isStickyNew(index)) {
                            catalog.setStickyNew(index, false);
                            hideNewBadge((FrameLayout) stickyThumbs[index].getParent());
                        }

                    } else {    // 選択出来ないものは案内ダイアログを表示
                        showDisabledStickerDialog();
                    }
                }
            });
            // Locked entries show a placeholder drawable instead of their own image but stay
            // tappable, so a tap can bring up the locked-entry dialog.
            if (catalog.isStickyUnlocked(i)) {
                stickyThumbs[i].setImageResource(catalog.getStickyDrawable(i));
            } else {
                stickyThumbs[i].setImageResource(R.drawable.memo_back_key_thumb);
            }

            // The layout is inflated anew for each dialog, so each frame gets at most one badge.
            if (catalog.isStickyNew(i)) {
                addNewBadge((FrameLayout) stickyThumbs[i].getParent());
            }
        }

        // The character grid repeats the sticky grid's pattern, using the character placeholder
        // for locked entries and characterIndex as the selection.
        final ImageView[] characterThumbs = new ImageView[characterThumbIds.length];
        for (int i = 0; i < characterThumbs.length; i++) {
            characterThumbs[i] = kisekaeDialogView.findViewById(characterThumbIds[i]);
            characterThumbs[i].setTag(i);
            characterThumbs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    playClickSound();

                    int index = (int)v.getTag();
                    StickerCatalog catalog = StickerCatalog.getInstance();
                    if (catalog.isCharacterUnlocked(index)) {     // 選択可能なものは選択可能とする
                        characterThumbs[characterIndex].setBackgroundColor(Color.TRANSPARENT);
                        characterThumbs[index].setBackgroundResource(R.drawable.img_focus_sticky);
                        updateDialogCharacterPreview(index);
                        characterIndex = index;

                        if (catalog.isCharacterNew(index)) {
                            catalog.setCharacterNew(index, false);
                            hideNewBadge((FrameLayout) characterThumbs[index].getParent());
                        }

                    } else {    // 選択出来ないものは案内ダイアログを表示
                        showDisabledStickerDialog();
                    }
                }
            });
            if (catalog.isCharacterUnlocked(i)) {
                characterThumbs[i].setImageResource(catalog.getCharacterDrawable(i));
            } else {
                characterThumbs[i].setImageResource(R.drawable.peso_key_thumb);
            }

            if (catalog.isCharacterNew(i)) {
                addNewBadge((FrameLayout) characterThumbs[i].getParent());
            }
        }

        // The item grid repeats the same pattern with the item placeholder and itemIndex.
        final ImageView[] itemThumbs = new ImageView[itemThumbIds.length];
        for (int i = 0; i < itemThumbs.length; i++) {
            itemThumbs[i] = kisekaeDialogView.findViewById(itemThumbIds[i]);
            itemThumbs[i].setTag(i);
            itemThumbs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    playClickSound();

                    int index = (int)v.getTag();
                    StickerCatalog catalog = StickerCatalog.getInstance();

                    if (catalog.isItemUnlocked(index)) {     // 選択可能なものは選択可能とする
                        itemThumbs[itemIndex].setBackgroundColor(Color.TRANSPARENT);
                        itemThumbs[index].setBackgroundResource(R.drawable.img_focus_sticky);
                        updateDialogItemPreview(index);
                        itemIndex = index;
                        if (catalog.isItemNew(index)) {
                            catalog.setItemNew(index, false);
                            hideNewBadge((FrameLayout) itemThumbs[index].getParent());
                        }
                    } else {    // 選択出来ないものは案内ダイアログを表示
                        showDisabledStickerDialog();
                    }
                }
            });
            if (catalog.isItemUnlocked(i)) {
                itemThumbs[i].setImageResource(catalog.getItemDrawable(i));
            } else {
                itemThumbs[i].setImageResource(R.drawable.item_key_thumb);
            }

            if (catalog.isItemNew(i)) {
                addNewBadge((FrameLayout) itemThumbs[i].getParent());
            }
        }

        // Runs after all three grids are built, because the stored indexes choose which thumbnail
        // is highlighted; a stored index at or beyond an array's length would throw here.
        stickyIndex = AppPreferences.getInstance().getKeyBack(appWidgetId);
        stickyThumbs[stickyIndex].setBackgroundResource(R.drawable.img_focus_sticky);
        updateDialogStickyPreview(stickyIndex);

        characterIndex = AppPreferences.getInstance().getPeso(appWidgetId);
        characterThumbs[characterIndex].setBackgroundResource(R.drawable.img_focus_sticky);
        updateDialogCharacterPreview(characterIndex);

        itemIndex = AppPreferences.getInstance().getItem(appWidgetId);
        itemThumbs[itemIndex].setBackgroundResource(R.drawable.img_focus_sticky);
        updateDialogItemPreview(itemIndex);

        // メモ設定
        String memo = AppPreferences.getInstance().getMemo(appWidgetId);
        // The dialog preview shows the saved memo text, not any unsaved input.
        TextView previewText = kisekaeDialogView.findViewById(R.id.TextPreviewMemo);
        previewText.setText(memo);

        dialog.show();
    }

    /**
     * Shown by useGachaTicket when no star is left; it only informs and changes nothing.
     */
    private void showNotEnoughStarDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_not_enogh_star, null);

        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(dialogView);
        dialog.show();

        dialogView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                playClickSound();
            }
        });
    }

    /**
     * Shown instead of the size dialog until isSharedApp is true. Review only opens the store page
     * and closes, leaving text size locked; Next unlocks text size and goes on to the unlock
     * notice.
     */
    private void showReviewAndNextDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_review_and_next, null);

        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(dialogView);
        dialog.show();

        dialogView.findViewById(R.id.ButtonReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                dialog.cancel();
                try {
                    //アプリ詳細画面を表示する
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // MARKETアプリが見つからない。
                    // 特に処理しません
                }
            }
        });
        dialogView.findViewById(R.id.ButtonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                dialog.cancel();

                // 文字サイズ変更を有効にする
                AppPreferences.getInstance().setSharedApp(true);

                // 文字サイズ変更ダイアログ
                showTextSizeChangeEnableDialog();
            }
        });
    }

    /**
     * Sets the gacha button's face: the normal ticket face unless shouldOfferFreeGacha is true. In
     * that case the disabled loading face is set at once, and the ad callbacks switch it to the
     * reward face on load or back to normal on failure; the loading face makes taps during the
     * load do nothing in MenuClickListener.
     */
    private void refreshGachaButton() {
        if (!shouldOfferFreeGacha()) {      // ガチャ使用可
            setGachaButtonNormal();
        } else {                            // ガチャリワード

            setGachaRewardLoading();

            RewardedAdManager.RewardedAdCallback rewardedAdCallback = new RewardedAdManager.RewardedAdCallback() {
                @Override
                public void onAdFailed() {
                    setGachaButtonNormal();
                }

                @Override
                public void onAdLoaded() {
                    setGachaButtonReady();
                }
            };
            RewardedAdManager.getInstance().loadAd(this, rewardedAdCallback);
        }
    }

    /**
     * Both image and tag are set because MenuClickListener reads the tag, not the drawable, to
     * decide what a tap does.
     */
    private void setGachaRewardLoading() {

        ImageView imageGacha = findViewById(R.id.ImageGacha);
        imageGacha.setImageResource(R.drawable.btn_reward_disable);
        imageGacha.setTag(R.drawable.btn_reward_disable);

        TextView textGacha = findViewById(R.id.TextGacha);
        textGacha.setText(R.string.reward_loaded);
    }

    /**
     * Shows the reward message only while RewardedAdManager reports an earned reward, calling
     * consumeReward before the dialog is built; it runs from refreshAll, so the check happens on
     * every resume.
     */
    private void showRewardedDialog() {
        if (RewardedAdManager.getInstance().isRewardEarned()) {
            RewardedAdManager.getInstance().consumeReward();
            LayoutInflater inflater = LayoutInflater.from(this);

            ContentDialog dialog = new ContentDialog(this);
            View dialogView = inflater.inflate(R.layout.dialog_message_1button, null);

            dialog.setContent(dialogView);

            TextView message = dialogView.findViewById(R.id.TextMessage);
            message.setText(R.string.reward_rewarded_meesage);

            Button button = dialogView.findViewById(R.id.ButtonPositive);
            button.setText(R.string.reward_dialog_close);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });

            dialog.show();
        }
    }

    /**
     * Settings dialog with top-background swatches, menu-bar swatches, sound and vibration toggles
     * and the gacha notification toggle; each change is saved and applied as it happens, and Close
     * only dismisses.
     */
    private void showPrefDialog() {

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_pref, null);

        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(v);

        v.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                dialog.cancel();
            }
        });

        final ImageView[] colors = new ImageView[bgColorIds.length];
        for (int i = 0; i < colors.length; i++) {

            colors[i] = v.findViewById(bgColorIds[i]);
            colors[i].setTag(i);
            colors[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The highlight to clear is found from the stored index, so it is read before
                    // the new one is saved. Example: stored 2, tap swatch 5 → swatch 2 cleared, 5
                    // saved, top layout set to topBackgrounds[5], swatch 5 highlighted.
                    int back = AppPreferences.getInstance().getMainBack();
                    colors[back].setBackgroundColor(Color.TRANSPARENT);

                    int index = (int) v.getTag();
                    AppPreferences.getInstance().setMainBack(index);

                    View layoutTop = findViewById(R.id.LayoutTop);
                    layoutTop.setBackgroundResource(ColorResources.topBackgrounds[index]);
                    colors[index].setBackgroundColor(Color.parseColor("#DDDDDD"));
                }
            });
        }
        int index = AppPreferences.getInstance().getMainBack();
        colors[index].setBackgroundColor(Color.parseColor("#DDDDDD"));

        final ImageView[] menuButtonBgs = new ImageView[menuButtonBgColorIds.length];
        for (int i = 0; i < menuButtonBgs.length; i++) {

            menuButtonBgs[i] = v.findViewById(menuButtonBgColorIds[i]);
            menuButtonBgs[i].setTag(i);
            menuButtonBgs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same order for the menu bar: clear the stored swatch's highlight, save,
                    // apply bottomBackgrounds[index], highlight the tapped swatch.
                    int back = AppPreferences.getInstance().getMainMenuButtonBack();
                    menuButtonBgs[back].setBackgroundColor(Color.TRANSPARENT);

                    int index = (int) v.getTag();
                    AppPreferences.getInstance().setMainMenuButtonBack(index);

                    View layoutBottom = findViewById(R.id.LayoutBottom);
                    layoutBottom.setBackgroundResource(ColorResources.bottomBackgrounds[index]);
                    menuButtonBgs[index].setBackgroundColor(Color.parseColor("#DDDDDD"));
                }
            });
        }
        index = AppPreferences.getInstance().getMainMenuButtonBack();
        menuButtonBgs[index].setBackgroundColor(Color.parseColor("#DDDDDD"));

        // Sound and vibration toggles save on every change, with no permission checks.
        ToggleButton toggleSound = v.findViewById(R.id.ToggleSound);
        toggleSound.setChecked(AppPreferences.getInstance().isSoundEnabled());
        toggleSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPreferences.getInstance().setSoundEnabled(isChecked);
            }
        });
        ToggleButton toggleVibration = v.findViewById(R.id.ToggleVibration);
        toggleVibration.setChecked(AppPreferences.getInstance().isVibrationEnabled());
        toggleVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPreferences.getInstance().setVibrationEnabled(isChecked);
            }
        });
        final ToggleButton toggleGachaNotification = v.findViewById(R.id.ToggleGachaNotification);
        // The toggle shows on only if the stored flag is on and both notification and alarm
        // permissions are granted, so it reads off whenever a permission has been withdrawn.
        if (PermissionHelper.isAlarmPermissionGranted(this) && PermissionHelper.isNotificationPermissionGranted(getApplicationContext())) {
            toggleGachaNotification.setChecked(AppPreferences.getInstance().isGachaNotificationEnabled());
        } else {
            toggleGachaNotification.setChecked(false);
        }
        toggleGachaNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Permissions are requested one at a time, notification first (code 1), then alarm
                // (code 2); while either is missing the toggle is forced off and nothing is
                // stored, so the user has to tap again after granting.
                if (!PermissionHelper.isNotificationPermissionGranted(getApplicationContext())) {
                    // Notificationパーミッションリクエスト
                    PermissionHelper.requestPermission(MainActivity.this, 1);
                    toggleGachaNotification.setChecked(false);
                } else if (!PermissionHelper.isAlarmPermissionGranted(MainActivity.this)) {
                    // Alarm実行許可リクエスト
                    PermissionHelper.requestPermission(MainActivity.this, 2);
                    toggleGachaNotification.setChecked(false);
                } else {
                    // パーミッション＆有効になっているので反映する
                    AppPreferences.getInstance().setGachaNotificationEnabled(isChecked);
                }
            }
        });

        dialog.show();
    }

    /**
     * Promotes a companion stamp app with one of ten images picked by AppUtils.randomIndex; the
     * dialog can't be cancelled, so only its two buttons close it, and both honour the
     * don't-show-again toggle first.
     */
    private void showStampSuggestDialog() {
        final ContentDialog dialog = new ContentDialog(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_stamp_suggest, null);
        dialog.setContent(dialogView);
        dialog.setCancelable(false);

        int[] IMGS = new int[] {
            R.drawable.img_suggest_stamp_01,
            R.drawable.img_suggest_stamp_02,
            R.drawable.img_suggest_stamp_03,
            R.drawable.img_suggest_stamp_04,
            R.drawable.img_suggest_stamp_05,
            R.drawable.img_suggest_stamp_06,
            R.drawable.img_suggest_stamp_07,
            R.drawable.img_suggest_stamp_08,
            R.drawable.img_suggest_stamp_09,
            R.drawable.img_suggest_stamp_10,
        };

        int next = AppUtils.randomIndex(IMGS.length, -1);
        ImageView preview = dialogView.findViewById(R.id.ImageSuggestStamp);
        preview.setImageResource(IMGS[next]);

        dialogView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                // A ticked toggle turns the suggestion off in preferences and hides the hint bar
                // at once; setupHowToSetupHint keeps it hidden on later launches, since the stamp
                // hint only appears while this flag is on.
                ToggleButton toggleNoDisplay = dialogView.findViewById(R.id.ToggleNoDisplay);
                if (toggleNoDisplay.isChecked()) {
                    AppPreferences.getInstance().setSuggestStampEnabled(false);

                    // 下段の部分は消す
                    View guide = findViewById(R.id.LayoutHowToSetupBase);
                    guide.setVisibility(View.GONE);
                }
                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.ButtonDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                ToggleButton toggleNoDisplay = dialogView.findViewById(R.id.ToggleNoDisplay);
                if (toggleNoDisplay.isChecked()) {
                    AppPreferences.getInstance().setSuggestStampEnabled(false);

                    // 下段の部分は消す
                    View guide = findViewById(R.id.LayoutHowToSetupBase);
                    guide.setVisibility(View.GONE);
                }

                dialog.cancel();
                // The dialog is closed before the app or store is opened.
                openCatStampApp();
            }
        });
        dialog.show();
    }

    /**
     * Widget setup suggestion. onCreate passes false on first launch, which hides the don't-show
     * row; the hint bar passes true to show it. Closing with the row ticked turns the widget hint
     * off, after which setupHowToSetupHint may show the stamp hint instead.
     */
    private void showWidgetSuggestDialog(boolean showNoDisplayButton) {
        final ContentDialog dialog = new ContentDialog(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_widget_suggest, null);
        dialog.setContent(dialogView);
        dialog.setCancelable(false);

        if (showNoDisplayButton) {
            dialogView.findViewById(R.id.LayoutNoDisplay).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.ViewDividerForNoDisplay).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.LayoutNoDisplay).setVisibility(View.GONE);
            dialogView.findViewById(R.id.ViewDividerForNoDisplay).setVisibility(View.GONE);
        }
        dialogView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                ToggleButton toggleNoDisplay = dialogView.findViewById(R.id.ToggleNoDisplay);
                if (toggleNoDisplay.isChecked()) {
                    AppPreferences.getInstance().setHowtoSetupEnabled(false);

                    // 下段の部分は消す
                    View guide = findViewById(R.id.LayoutHowToSetupBase);
                    guide.setVisibility(View.GONE);
                }
                dialog.cancel();
            }
        });
        // Opens the instructions on top without closing this dialog.
        dialogView.findViewById(R.id.ButtonHowto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                showHowToSetWidgetDialog();
            }
        });
        dialog.show();
    }

    /**
     * Loads the stored size into textSizeIndex, ticks the matching radio button, and saves only on
     * Yes.
     */
    private void showTextSizeDialog() {
        textSizeIndex = AppPreferences.getInstance().getMemoTextSize(appWidgetId);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_text_size, null);
        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(dialogView);

        RadioGroup radioGroup = dialogView.findViewById(R.id.RadioGroupTextSize);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Ticking the stored size below fires this listener once, and the flag keeps that
            // programmatic tick silent; if the stored size is none of 0 to 3 no button is ticked
            // and the user's first tap is silent instead.
            private boolean initialCheck = true;

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (initialCheck) {
                    initialCheck = false;
                } else {
                    playClickSound();
                }

                if (checkedId == R.id.RadioLarge) {
                    textSizeIndex = 0;
                } else if (checkedId == R.id.RadioMiddle) {
                    textSizeIndex = 1;
                } else if (checkedId == R.id.RadioSmall) {
                    textSizeIndex = 2;
                } else if (checkedId == R.id.RadioXlarge) {
                    textSizeIndex = 3;
                }
            }
        });

        // The listener is attached before this tick so the first callback is the one the flag
        // above skips.
        if (textSizeIndex == 0)  {
            ((RadioButton) dialogView.findViewById(R.id.RadioLarge)).setChecked(true);
        } else if (textSizeIndex == 1)  {
            ((RadioButton) dialogView.findViewById(R.id.RadioMiddle)).setChecked(true);
        } else if (textSizeIndex == 2)  {
            ((RadioButton) dialogView.findViewById(R.id.RadioSmall)).setChecked(true);
        } else if (textSizeIndex == 3)  {
            ((RadioButton) dialogView.findViewById(R.id.RadioXlarge)).setChecked(true);
        }

        dialogView.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();

                playClickSound();

                // The saved size then sets refreshMemoPreview's text size and line count; the
                // status-bar notification is redrawn only for the in-app memo.
                AppPreferences.getInstance().setMemoTextSize(appWidgetId, textSizeIndex);
                refreshMemoPreview();

                if (appWidgetId == 0) {
                    // ステータスバー通知の更新
                    if (AppPreferences.getInstance().isNotificationEnabled()) {
                        NotificationController.enable(getApplicationContext());
                    }
                }
            }
        });
        dialogView.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No closes without saving; the temporary choice in textSizeIndex is replaced when
                // the dialog opens again.
                dialog.cancel();

                playClickSound();
            }
        });
        dialog.show();
    }

    /**
     * Notice shown once text size is unlocked; it can't be cancelled, and its Close opens the size
     * dialog before dismissing itself.
     */
    private void showTextSizeChangeEnableDialog() {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_text_size_change_enable, null);
        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(dialogView);
        dialog.setCancelable(false);

        dialogView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                showTextSizeDialog();

                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Tools menu; each entry dismisses the menu after starting its action, except the status-bar
     * toggle, which keeps the menu open.
     */
    private void showMemoToolsDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_memo_tools, null);
        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(dialogView);

        // ステータスバーの有効・無効
        if (appWidgetId != 0) {
            // The status-bar row exists only for the in-app memo (id 0); widget memos hide it.
            View view = dialogView.findViewById(R.id.LayoutStatusBar);
            view.setVisibility(View.GONE);
        } else {
            final ToggleButton toggleStatusbar = dialogView.findViewById(R.id.ToggleStatusbar);

            // The toggle starts on only with notification permission granted and the stored flag
            // on.
            boolean checked = false;
            if (PermissionHelper.isNotificationPermissionGranted(getApplicationContext())) {
                checked = AppPreferences.getInstance().isNotificationEnabled();
            }
            toggleStatusbar.setChecked(checked);
            toggleStatusbar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // Without permission the request is made and the toggle forced back off;
                    // otherwise the flag is saved and the notification started or stopped to
                    // match.
                    if (!PermissionHelper.isNotificationPermissionGranted(getApplicationContext())) {
                        // パーミッションリクエスト
                        PermissionHelper.requestPermission(MainActivity.this, 1);
                        toggleStatusbar.setChecked(false);
                    } else {
                        AppPreferences.getInstance().setNotificationEnabled(isChecked);
                        if (isChecked) {
                            NotificationController.enable(getApplicationContext());
                            AnalyticsTracker.getInstance().logClick("button", "statusbar_on");
                        } else {
                            NotificationController.disable(getApplicationContext());
                            AnalyticsTracker.getInstance().logClick("button", "statusbar_off");
                        }
                    }
                }});
        }
        dialogView.findViewById(R.id.LayoutAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                AlarmSettingDialog alarmDialog = new AlarmSettingDialog(MainActivity.this, appWidgetId);
                alarmDialog.show(new AlarmSettingDialog.AlarmSettingListener() {
                    @Override
                    public void onResult(boolean alarmOn) {

                        // Turning on cancels first and then schedules, so the old setting is
                        // cleared before the new one is set; turning off only cancels.
                        if (alarmOn) { //On
                            AlarmScheduler.cancel(getApplicationContext(), appWidgetId); //キャンセル
                            AlarmScheduler.schedule(getApplicationContext(), appWidgetId); //セット
                        } else {    //Off
                            AlarmScheduler.cancel(getApplicationContext(), appWidgetId); //キャンセル
                        }

                        // Both results refresh the alarm icon and time; onCancel leaves everything
                        // as it was.
                        updateAlarmPreview();
                    }

                    @Override
                    public void onCancel() {
                    }
                });

                // The menu closes right after the alarm dialog opens; the result listener does not
                // use it.
                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.LayoutClipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                String memo = AppPreferences.getInstance().getMemo(appWidgetId);

                // The saved memo, not unsaved input, goes to the clipboard as a plain-text clip
                // labelled text_data.
                ClipData clip = new ClipData(new ClipDescription("text_data", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}), new ClipData.Item(memo));
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), R.string.copied_clipboard, Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.LayoutShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                String memo = AppPreferences.getInstance().getMemo(appWidgetId);

                // The saved memo is offered to any app that accepts plain text; with none
                // available the exception is swallowed and the menu still closes.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_TEXT, memo);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // 特に処理せず。何もしない。
                }
                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.LayoutTextSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                // Text size stays locked until the Next button of showReviewAndNextDialog has set
                // isSharedApp.
                if (AppPreferences.getInstance().isSharedApp()) {
                    showTextSizeDialog();
                } else {
                    showReviewAndNextDialog();
                }
                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.LayoutOpacity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                // The panel's listeners and values are set up on every open, so the seek bar
                // starts from the stored opacity.
                setupOpacityControl();
                showOpacityPanel();

                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.LayoutTextColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                // The colour panel is likewise set up again before it is shown, so the highlight
                // matches the stored colour.
                setupTextColorPanel();

                showTextColorPanel();

                dialog.cancel();
            }
        });
        dialog.show();
    }

    // 前回起動からの経過時間に応じて星を回復する
    private void updateStarCharge() {

        // Stars recharge one per five minutes (300000 ms) up to 4, with leftover time carried in
        // getRecoverTimeForStar. Example: 1 star, last launch 12 minutes ago (720000 ms), 100000
        // carried → 820000 → 2 charges → 3 stars, 220000 stored. From 3 stars with 400000 ms the
        // total passes 4, so it is capped and the carry resets to 0.
        long currMillis = System.currentTimeMillis();
        int stars = AppPreferences.getInstance().getGameGachaStar();

        if (stars == 4) {// MAXの場合
            // 0にリセット
            AppPreferences.getInstance().setRecoverTimeForStar(0);
        } else {
            long oldMillis = AppPreferences.getInstance().getLastLaunchTime();

            // ５分で充電にした場合の処理
            long exactRecoverTime = Math.abs(currMillis - oldMillis) + AppPreferences.getInstance().getRecoverTimeForStar();
            long starCharge = exactRecoverTime / 300000L;
            stars += starCharge;
            if (stars >= 4) {
                // MAX到達ではMAX以上に溜まらない
                AppPreferences.getInstance().setRecoverTimeForStar(0);
                stars = 4;
            } else {
                // 余りの時間を持ち越す
                AppPreferences.getInstance().setRecoverTimeForStar(exactRecoverTime % 300000L);
            }
            AppPreferences.getInstance().setGameGachaStar(stars);
        }
        // The launch time is saved on every call, including at the maximum, so time spent full
        // never counts toward a later recharge.
        AppPreferences.getInstance().setLastLaunchTime(currMillis);
        // 表示更新
        updateStarRating(stars);
    }

    /**
     * Reflects the stored badge flag on each resume, so badges set by grantBonusStickers appear
     * here.
     */
    private void updateKisekaeBadge() {
        if (AppPreferences.getInstance().isKisekaeBadge()) {
            findViewById(R.id.ImageBadgeKisekae).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ImageBadgeKisekae).setVisibility(View.GONE);
        }
    }

    /**
     * Tapping the outer layer hides the panel; the inner box's empty listener consumes taps so
     * they don't reach the outer one.
     */
    private void setupOpacityControl() {
        findViewById(R.id.LayoutOpacity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOpacityPanel();
            }
        });
        findViewById(R.id.LayoutOpacityInner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 何もしない
            }
        });

        final int opacity = AppPreferences.getInstance().getMemoOpacity(appWidgetId);
        final TextView opacityText = findViewById(R.id.TextOpacity);
        opacityText.setText(String.format(getString(R.string.opacity), opacity));

        SeekBar seekBar = findViewById(R.id.SeekOpacity);
        // Progress starts at 0 while opacity starts at 30, so progress is opacity minus 30: stored
        // 80 → progress 50, progress 0 → 30 percent. setProgress runs before the listener is
        // attached, so the initial position saves nothing.
        seekBar.setProgress(opacity - 30);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every move is saved at once with no confirm step, and only the main preview's
                // sticky image is redrawn.
                int opacity = progress + 30;
                opacityText.setText(String.format(getString(R.string.opacity), opacity));
                // 透明度反映
                AppPreferences.getInstance().setMemoOpacity(appWidgetId, opacity);
                // 見本画面に反映
                applyOpacity(previewStickyImage);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void applyOpacity(ImageView imageView) {
        int opacity = AppPreferences.getInstance().getMemoOpacity(appWidgetId);
        // Opacity is stored as a percentage and mapped to view alpha, e.g. 65 → 0.65.
        imageView.setAlpha(opacity / 100f);
    }

    private void showOpacityPanel() {
        findViewById(R.id.LayoutOpacity).setVisibility(View.VISIBLE);
    }

    private void hideOpacityPanel() {
        findViewById(R.id.LayoutOpacity).setVisibility(View.GONE);
    }

    /**
     * Read by dispatchKeyEvent so Back can close the panel.
     */
    private int getOpacityVisibility() {
        return findViewById(R.id.LayoutOpacity).getVisibility();
    }

    /**
     * Same outer and inner tap pattern as the opacity panel, with 20 colour swatches whose
     * position is the stored text-colour index into ColorResources.textColors.
     */
    private void setupTextColorPanel() {
        findViewById(R.id.LayoutTextColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTextColorPanel();
            }
        });
        findViewById(R.id.LayoutTextColorInner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 何もしない
            }
        });

        final int[] ids = new int[]{
                R.id.ImageColor01,
                R.id.ImageColor02,
                R.id.ImageColor03,
                R.id.ImageColor04,
                R.id.ImageColor05,
                R.id.ImageColor06,
                R.id.ImageColor07,
                R.id.ImageColor08,
                R.id.ImageColor09,
                R.id.ImageColor10,
                R.id.ImageColor11,
                R.id.ImageColor12,
                R.id.ImageColor13,
                R.id.ImageColor14,
                R.id.ImageColor15,
                R.id.ImageColor16,
                R.id.ImageColor17,
                R.id.ImageColor18,
                R.id.ImageColor19,
                R.id.ImageColor20,
        };
        for (int i = 0; i < ids.length; i++) {
            final ImageView imageColor = findViewById(ids[i]);
            imageColor.setTag(i);
            imageColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The old highlight is found from the stored index before the new one is
                    // saved. Example: stored 3, tap 7 → swatch 3 cleared, swatch 7 highlighted and
                    // stored, preview text recoloured.
                    int index = (int)v.getTag();

                    // 選択中の色のハイライトを消す
                    int currIndex = AppPreferences.getInstance().getMemoTextColorIndex(appWidgetId);
                    ImageView imageColor = findViewById(ids[currIndex]);
                    imageColor.setBackgroundColor(Color.TRANSPARENT);
                    v.setBackgroundColor(Color.parseColor("#bbbbbb"));

                    // 設定し直してプレビュー更新
                    AppPreferences.getInstance().setMemoTextColorIndex(appWidgetId, index);
                    applyTextColor(previewMemoText);
                }
            });
        }
        // The stored index must be below 20 to find a swatch.
        int currIndex = AppPreferences.getInstance().getMemoTextColorIndex(appWidgetId);
        ImageView imageView = findViewById(ids[currIndex]);
        imageView.setBackgroundColor(Color.parseColor("#bbbbbb"));
    }

    private void showTextColorPanel() {
        findViewById(R.id.LayoutTextColor).setVisibility(View.VISIBLE);
    }

    private void hideTextColorPanel() {
        findViewById(R.id.LayoutTextColor).setVisibility(View.GONE);
    }

    private int getTextColorVisibility() {
        return findViewById(R.id.LayoutTextColor).getVisibility();
    }

    private void applyTextColor(TextView textView) {
        int textColorIndex = AppPreferences.getInstance().getMemoTextColorIndex(appWidgetId);
        // The colour index picks a resource from ColorResources.textColors, resolved through
        // AppUtils.getColor.
        textView.setTextColor(AppUtils.getColor(getApplicationContext(), ColorResources.textColors[textColorIndex]));
    }

    /**
     * Order matters: updateStarCharge stores the recharged star count before refreshGachaButton
     * reads it through shouldOfferFreeGacha.
     */
    private void refreshAll() {
        refreshMemoPreview();
        // 星の補充
        updateStarCharge();
        updateKisekaeBadge();
        // 広告更新
        refreshGachaButton();
        // 広告のreward結果で制御
        showRewardedDialog();
    }

    /**
     * True only when no star is left and more than three hours (10800000 ms) have passed since the
     * last rewarded video, measured as an absolute difference. Example: 0 stars and 2 hours since
     * → false, so the button keeps its ticket face and a tap shows the not-enough-star dialog.
     */
    private boolean shouldOfferFreeGacha() {
        int gachaStar = AppPreferences.getInstance().getGameGachaStar();
        if (gachaStar == 0) {       // 3時間経過後？
            long lastTime = AppPreferences.getInstance().getLastRewardVideoTime();
            long diff = 1000 * 60 * 60 * 3;            // 時差を3時間に
            long curTime = System.currentTimeMillis();
            long gap = Math.abs(curTime - lastTime);
            if (gap > diff) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only image and tag change; the label keeps the text set by setGachaRewardLoading.
     */
    private void setGachaButtonReady() {
        // 受け取り可能にする
        ImageView imageGacha = findViewById(R.id.ImageGacha);
        imageGacha.setImageResource(R.drawable.btn_reward);
        imageGacha.setTag(R.drawable.btn_reward);
    }

    private void setGachaButtonNormal() {
        ImageView imageGacha = findViewById(R.id.ImageGacha);
        imageGacha.setImageResource(R.drawable.btn_gachya);
        imageGacha.setTag(R.drawable.btn_gachya);

        TextView textGacha = findViewById(R.id.TextGacha);
        textGacha.setText(R.string.btn_gacha);
    }

    /**
     * Redraws the whole preview from stored values. Size index to text size and lines: 0 → 17sp, 4
     * lines; 1 → 14sp, 5; 2 → 12sp, 6; any other value → 22sp, 3.
     */
    private void refreshMemoPreview() {
        int peso = AppPreferences.getInstance().getPeso(appWidgetId);
        int keyBack = AppPreferences.getInstance().getKeyBack(appWidgetId);
        int item = AppPreferences.getInstance().getItem(appWidgetId);
        int memoTextSize = AppPreferences.getInstance().getMemoTextSize(appWidgetId);
        String memo = AppPreferences.getInstance().getMemo(appWidgetId);

        float textSize = 0;
        int lineNum = 0;
        if (memoTextSize == 0) {
            textSize = 17;
            lineNum = 4;
        } else if (memoTextSize == 1) {
            textSize = 14;
            lineNum = 5;
        } else if (memoTextSize == 2) {
            textSize = 12;
            lineNum = 6;
        } else {
            textSize = 22;
            lineNum = 3;
        }
        previewMemoText.setText(memo);
        previewMemoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        previewMemoText.setLines(lineNum);
        // Remaining characters out of 10000: a 250-character memo shows 9750.
        limitText.setText(String.format(getString(R.string.memo_limit), (10000 - memo.length())));

        // The three part setters and the alarm refresh follow the text, so one call redraws
        // everything the preview shows.
        updateStickyPreview(keyBack);
        updateCharacterPreview(peso);
        updateItemPreview(item);
        // アラーム表示更新
        updateAlarmPreview();
    }

    /**
     * The time text is formatted only when the alarm is on; otherwise icon and text are hidden and
     * the time is not read.
     */
    private void updateAlarmPreview() {
        if (AppPreferences.getInstance().isMemoAlarmEnabled(appWidgetId)) {
            findViewById(R.id.ImagePreviewAlarm).setVisibility(View.VISIBLE);
            findViewById(R.id.TextAlarmTime).setVisibility(View.VISIBLE);
            updateAlarmTimeText();
        } else {
            findViewById(R.id.ImagePreviewAlarm).setVisibility(View.GONE);
            findViewById(R.id.TextAlarmTime).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a date pattern in the locale's field order with a slash after each field, drops the
     * last slash and appends the time. Example: order y, M, d → yyyy/MM/dd/ → yyyy/MM/dd  k:mm. An
     * empty order has no slash to drop and leaves only the time.
     */
    private void updateAlarmTimeText() {

        char[] order = DateFormat.getDateFormatOrder(getApplicationContext());
        StringBuilder builder = new StringBuilder();
        for (int i = 0, size = order.length; i < size; i++) {
            char ch = order[i];
            if ('y' == ch) {
                builder.append("yyyy/");
            } else if ('M' == ch) {
                builder.append("MM/");
            } else if ('d' == ch) {
                builder.append("dd/");
            }
        }
        int index = builder.lastIndexOf("/");
        if (index != -1 && index < builder.length()) {
            builder.deleteCharAt(index);
        }
        builder.append("  k:mm");

        String timeString = (String) DateFormat.format(builder.toString(), AppPreferences.getInstance().getMemoAlarmTime(appWidgetId));
        TextView alarmTime = findViewById(R.id.TextAlarmTime);
        alarmTime.setText(timeString);
    }

    /**
     * A sticky change also reapplies text colour and opacity to the main preview.
     */
    private void updateStickyPreview(int index) {
        previewStickyImage.setBackgroundResource(StickerCatalog.stickyDrawables[index]);
        applyTextColor(previewMemoText);
        applyOpacity(previewStickyImage);
    }

    /**
     * Draws into the dialog's preview, so it needs kisekaeDialogView to be set.
     */
    private void updateDialogStickyPreview(int index) {
        ImageView previewImage = kisekaeDialogView.findViewById(R.id.ImagePreviewSticky);
        previewImage.setBackgroundResource(StickerCatalog.stickyDrawables[index]);
        applyTextColor(previewMemoText);
        applyOpacity(previewStickyImage);
    }

    /**
     * The stored index must be below the length of StickerCatalog.characterDrawables.
     */
    private void updateCharacterPreview(int index) {
        previewCharacterImage.setBackgroundResource(StickerCatalog.characterDrawables[index]);
    }

    private void updateDialogCharacterPreview(int index) {
        ImageView previewImage = kisekaeDialogView.findViewById(R.id.ImagePreviewCharacter);
        previewImage.setBackgroundResource(StickerCatalog.characterDrawables[index]);
    }

    /**
     * The badge is appended as the frame's last child, at the bottom right; hideNewBadge expects
     * it at child index 1, after the thumbnail.
     */
    private void addNewBadge(FrameLayout layout) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.img_item_new);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        imageView.setLayoutParams(params);

        layout.addView(imageView);
    }

    /**
     * Hides rather than removes the child at index 1; a frame with one child has nothing there and
     * is left alone.
     */
    private void hideNewBadge(FrameLayout layout) {
        View badge = layout.getChildAt(1);
        if (badge != null) {
            badge.setVisibility(View.GONE);
        }
    }

    private void updateItemPreview(int index) {
        previewItemImage.setBackgroundResource(StickerCatalog.itemDrawables[index]);
    }

    private void updateDialogItemPreview(int index) {
        ImageView previewImage = kisekaeDialogView.findViewById(R.id.ImagePreviewItem);
        previewImage.setBackgroundResource(StickerCatalog.itemDrawables[index]);
    }

    /**
     * setTheme must come before super.onCreate and setContentView for the theme to apply.
     * initLayout runs before initAds because the ad views are looked up from the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(android.R.style.Theme_NoTitleBar);
        super.onCreate(savedInstanceState);
        initLayout();
        // 広告関係初期化
        initAds();
        // How to setupダイアログ表示
        if (AppPreferences.getInstance().getLaunchNum() == 0) {
            showWidgetSuggestDialog(false);
            // Setting the count to 1 keeps this first-launch suggestion from appearing again.
            AppPreferences.getInstance().setLaunchNum(1);
        }

        initServices();
        // While this screen is in front the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Upgrade and bonus actions of the launch intent are handled here once; onResume reads the
        // widget id later.
        handleLaunchIntent(getIntent());
        PermissionHelper.requestStartupPermissions(this);        // 起動後にパーミッション取得始める
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Re-reads the launch intent unless a newer one came through onNewIntent, then redraws
     * everything from preferences, so changes made on other screens show on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!newIntentReceived) {
            readLaunchIntent(getIntent());
        }
        refreshAll();
        NotificationController.refresh(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the widget redraw with settings changed while this screen was up.
        notifyWidgetPrefChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the new widget id first, then handles its action, and sets the flag so the following
     * onResume keeps this id.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        readLaunchIntent(newIntent);
        handleLaunchIntent(newIntent);
        newIntentReceived = true;
    }

    // ウィジェットから起動された場合、設定変更をウィジェットに通知する
    private void notifyWidgetPrefChanged() {
        // Only a widget launch has a widget to tell; with id 0 nothing is sent.
        if (appWidgetId != 0) {
            Intent intent;
            if (isBigWidget) {
                intent = new Intent(this, PesoWidgetProvider2.class);
            } else {
                intent = new Intent(this, PesoWidgetProvider.class);
            }
            intent.setAction("action_pref_changed");
            intent.putExtra("appWidgetId", appWidgetId);
            sendBroadcast(intent);
        }
    }

    /**
     * A null intent or one without data gives id 0. Each launch is logged by its source: widget,
     * notification action, local-push action, or icon for anything else.
     */
    private void readLaunchIntent(Intent intent) {
        if (intent == null) {
            appWidgetId = 0;
        } else {
            isBigWidget = intent.getBooleanExtra("is_big", false);
            Uri uri = intent.getData();
            if (uri != null) {
                // ContentUris.parseId takes the id from the URI's last path segment.
                appWidgetId = (int) ContentUris.parseId(uri);
            } else {
                appWidgetId = 0;
            }

            if (appWidgetId != 0) {
                AnalyticsTracker.getInstance().logView("from_launch", "widget");
            } else {
                String action = intent.getAction();
                if (TextUtils.equals(action, "action_launch_notification")) {
                    AnalyticsTracker.getInstance().logView("from_launch", "notification");
                } else if (TextUtils.equals(action, "action_local_push")) {
                    AnalyticsTracker.getInstance().logView("from_launch", "local_push_fullstar");
                } else {
                    AnalyticsTracker.getInstance().logView("from_launch", "icon");
                }
            }
        }
    }

    /**
     * Shows num of the 4 stars. 0 to 3 show that many of stars 1 to 3 and hide star 4; 4 or more
     * show all four; a negative count returns without changing any star.
     */
    private void updateStarRating(int num) {
        ImageView star1 = findViewById(R.id.ImageStar1);
        ImageView star2 = findViewById(R.id.ImageStar2);
        ImageView star3 = findViewById(R.id.ImageStar3);
        ImageView star4 = findViewById(R.id.ImageStar4);
        if (num == 0) {
            star1.setVisibility(View.GONE);
            star2.setVisibility(View.GONE);
            star3.setVisibility(View.GONE);
        } else if (num == 1) {
            star1.setVisibility(View.VISIBLE);
            star2.setVisibility(View.GONE);
            star3.setVisibility(View.GONE);
        } else if (num == 2) {
            star1.setVisibility(View.VISIBLE);
            star2.setVisibility(View.VISIBLE);
            star3.setVisibility(View.GONE);
        } else if (num == 3) {
            star1.setVisibility(View.VISIBLE);
            star2.setVisibility(View.VISIBLE);
            star3.setVisibility(View.VISIBLE);
        } else {
            if (num >= 4) {
                star1.setVisibility(View.VISIBLE);
                star2.setVisibility(View.VISIBLE);
                star3.setVisibility(View.VISIBLE);
                star4.setVisibility(View.VISIBLE);
            }
            return;
        }
        star4.setVisibility(View.GONE);
    }

    private void initServices() {
        StartupHelper.start(this);
    }

    /**
     * Loads banner and text ads into ImageAd and TextAd, so it has to run after initLayout.
     */
    private void initAds() {
        new BannerAdHelper(this).loadBanner();

        AdManager adManager = new AdManager();
        adManager.init(this);
        AdBannerView adBannerView = new AdBannerView();
        adBannerView.load(this, findViewById(R.id.ImageAd), findViewById(R.id.TextAd));
    }

    /**
     * Applies stored backgrounds, caches the preview views, wires every tap target of the main
     * screen, and decides the info badge and the hint bar.
     */
    private void initLayout() {
        setContentView(R.layout.activity_main);
        // 背景設定
        View layoutTop = findViewById(R.id.LayoutTop);
        int top = AppPreferences.getInstance().getMainBack();
        layoutTop.setBackgroundResource(ColorResources.topBackgrounds[top]);
        View layoutBottom = findViewById(R.id.LayoutBottom);
        int bottom = AppPreferences.getInstance().getMainMenuButtonBack();
        layoutBottom.setBackgroundResource(ColorResources.bottomBackgrounds[bottom]);

        previewStickyImage = findViewById(R.id.ImagePreviewSticky);
        previewCharacterImage = findViewById(R.id.ImagePreviewCharacter);
        previewItemImage = findViewById(R.id.ImagePreviewItem);
        previewMemoText = findViewById(R.id.TextPreviewMemo);
        limitText = findViewById(R.id.TextLimit);

        findViewById(R.id.LayoutPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                playClickSound();

                Intent intent = new Intent(getApplicationContext(), MemoEditActivity.class);
                // The editor gets the same widget id so it edits the same memo.
                intent.putExtra("extra_appwidget_id", appWidgetId);
                startActivity(intent);
            }
        });

        MenuClickListener listener = new MenuClickListener();
        findViewById(R.id.LayoutInput).setOnClickListener(listener);
        findViewById(R.id.LayoutKisekae).setOnClickListener(listener);
        findViewById(R.id.LayoutTools).setOnClickListener(listener);
        findViewById(R.id.LayoutPinAppWidget).setOnClickListener(listener);
        findViewById(R.id.LayoutGame).setOnClickListener(listener);
        findViewById(R.id.LayoutGacha).setOnClickListener(listener);

        final ImageView commentCardBadge = findViewById(R.id.ImageBadgeInfo);
        commentCardBadge.setVisibility(View.GONE);
        Calendar calendar = Calendar.getInstance();
        // The info badge appears on Wednesdays unless the stored day of year already equals
        // today's, meaning info was opened with the badge today.
        if (Calendar.WEDNESDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
            if (AppPreferences.getInstance().getLastShowComicNewDay() != calendar.get(Calendar.DAY_OF_YEAR)) {
                commentCardBadge.setVisibility(View.VISIBLE);
            }
        }
        View layoutInfo = findViewById(R.id.LayoutInfo);
        layoutInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
                // Opening info with the badge showing passes true, hides the badge and stores
                // today's day of year, so the badge stays hidden for the rest of the day.
                if (commentCardBadge.getVisibility() == View.VISIBLE) {
                    commentCardBadge.setVisibility(View.GONE);
                    intent.putExtra("extra_comic_badge", true);
                    Calendar calendar = Calendar.getInstance();
                    AppPreferences.getInstance().setLastShowComicNewDay(calendar.get(Calendar.DAY_OF_YEAR));
                } else {
                    intent.putExtra("extra_comic_badge", false);
                }
                startActivity(intent);
            }
        });
        findViewById(R.id.LayoutSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrefDialog();
            }
        });

        setupHowToSetupHint();
    }

    /**
     * With a store available, opens the stamp app if installed, otherwise its store page with a
     * referrer; without a store it falls back to openGameStore. A missing store activity is
     * ignored.
     */
    private void openCatStampApp() {
        if (AppUtils.isMarketAvailable()) {
            String packageName = "org.garvivo.android.catlinestamp";
            if (AppUtils.isAppInstalled(this, packageName)) {
                AppUtils.openApp(this, packageName);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=" + AppUtils.getReferrer(getApplicationContext())));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    // 無視する。
                }
            }
        } else {
            AppUtils.openGameStore(this);
        }
    }

    /**
     * The first use only shows the intro dialog and clears the first-use flag; it costs no star
     * and starts no gacha. After that each use costs one star, e.g. 2 → 1, then GachaActivity
     * opens; at 0 the not-enough dialog appears.
     */
    private void useGachaTicket() {

        if (AppPreferences.getInstance().isFirstGameGacha()) {
            AppPreferences.getInstance().setFirstGameGacha(false);

            showGachaFirstDialog();
        } else {
            int stars = AppPreferences.getInstance().getGameGachaStar();
            if (stars <= 0) {
                showNotEnoughStarDialog();
            } else {
                stars -= 1;
                AppPreferences.getInstance().setGameGachaStar(stars);
                updateStarRating(stars);
                startGachaActivity();
            }
        }
    }

    private void showDisabledStickerDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_disable_sticy_item, null);

        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(dialogView);
        dialog.show();

        dialogView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                dialog.cancel();
            }
        });
    }

    private void showGachaFirstDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_gacha_first, null);

        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(dialogView);
        // The intro can't be cancelled, so only Close dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        dialogView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                playClickSound();
            }
        });
    }

    private void showHowToSetWidgetDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_how_to_set_widget, null);

        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(dialogView);
        dialog.show();

        dialogView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                dialog.cancel();
            }
        });
    }

    private void startGachaActivity() {
        startActivity(new Intent(getApplicationContext(), GachaActivity.class));
    }

    /**
     * Widget hint in the shared bottom bar; its click listener replaces any set by
     * showStampSuggestHint, since both use the same views.
     */
    private void showWidgetSetupHint() {
        TextView title = findViewById(R.id.TextHowtoSetup);
        title.setText(R.string.how_to_setup_widget);
        findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.VISIBLE);
        findViewById(R.id.LayoutHowToSetup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                showWidgetSuggestDialog(true);
            }
        });
    }

    /**
     * Stamp hint in the same bar, opening the stamp suggestion when tapped.
     */
    private void showStampSuggestHint() {
        TextView title = findViewById(R.id.TextHowtoSetup);
        title.setText(R.string.suggest_stamp);
        findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.VISIBLE);
        findViewById(R.id.LayoutHowToSetup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                showStampSuggestDialog();
            }
        });
    }


    /**
     * The widget hint wins while enabled; the stamp hint shows only once it is turned off, and
     * with both off the bar is hidden.
     */
    private void setupHowToSetupHint() {
        if (AppPreferences.getInstance().isHowtoSetupEnabled()) {
            showWidgetSetupHint();          // ウィジェット配置ヒント
        } else {
            if (AppPreferences.getInstance().isSuggestStampEnabled()) {
                showStampSuggestHint();     // スタンプアプリ宣伝
            } else {
                findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the one-image layout for the single path and the four-image layout otherwise, titled by
     * whether the stored bonus day is 1. Gacha spends a ticket through useGachaTicket before
     * closing, outside taps don't close, and the day is marked shown right after the dialog
     * appears.
     */
    private void showBonusDialog(List<Integer> targetBonuses, boolean isDay1) {

        int key = AppPreferences.getInstance().getBonusDay();

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = null;
        if (isDay1) {
            v = inflater.inflate(R.layout.dialog_1bouns_kisekae, null);
            ((ImageView) v.findViewById(R.id.ImageStamp01)).setImageResource(StickerCatalog.getInstance().getCharacterDrawable(targetBonuses.get(0)));
        } else {
            v = inflater.inflate(R.layout.dialog_4bouns_kisekae, null);
            ((ImageView) v.findViewById(R.id.ImageStamp01)).setImageResource(StickerCatalog.getInstance().getCharacterDrawable(targetBonuses.get(0)));
            ((ImageView) v.findViewById(R.id.ImageStamp02)).setImageResource(StickerCatalog.getInstance().getCharacterDrawable(targetBonuses.get(1)));
            ((ImageView) v.findViewById(R.id.ImageStamp03)).setImageResource(StickerCatalog.getInstance().getCharacterDrawable(targetBonuses.get(2)));
            ((ImageView) v.findViewById(R.id.ImageStamp04)).setImageResource(StickerCatalog.getInstance().getCharacterDrawable(targetBonuses.get(3)));
        }

        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(v);

        TextView title = v.findViewById(R.id.TextBonusTitle);
        if (key == 1) {
            title.setText(R.string.dialog_bouns_1day_title);
        } else {
            title.setText(R.string.dialog_bouns_title);
        }

        v.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        v.findViewById(R.id.ButtonGacha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useGachaTicket();
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // 表示済みの日を記録
        BonusManager.markShown(key);
    }

    /**
     * Only two actions are acted on: the upgrade notice and the bonus push, whose is-single extra
     * defaults to true and picks the one-sticker path.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("action_upgrade_notify".equals(action)) {
                AnalyticsTracker.getInstance().logView("from_launch", "upgrade_notification");
                UpgradeNotifier.show(this);
            } else if ("action_local_push_bouns".equals(action)) {
                grantBonusStickers(intent.getBooleanExtra("extra_key_is_single", true));
            }
        }
    }

    /**
     * Memo input dialog; the text is saved only with Save, while the counter, speech input and
     * Clear act on the dialog's own field.
     */
    private void showMemoInputDialog() {

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_memo_input_form, null);

        final ContentDialog dialog = new ContentDialog(this);
        dialog.setContent(v);
        dialog.setCanceledOnTouchOutside(false);

        String memo = AppPreferences.getInstance().getMemo(appWidgetId);
        // This local label counts down inside the dialog and shadows the limitText field;
        // refreshMemoPreview updates the main screen's label after Save.
        final TextView limitText = v.findViewById(R.id.TextLimit);
        limitText.setText(String.format(getString(R.string.memo_limit), (10000 - memo.length())));

        memoEdit = v.findViewById(R.id.EditMemo);
        memoEdit.setText(memo);
        // Recounted after every edit as 10000 minus the current length.
        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String memo = memoEdit.getText().toString();
                limitText.setText(String.format(getString(R.string.memo_limit), (10000 - memo.length())));
            }
        });

        v.findViewById(R.id.LayoutSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                String memo = memoEdit.getText().toString();
                // Saves, closes, then redraws the preview so the main screen shows the new text
                // and counter.
                AppPreferences.getInstance().setMemo(appWidgetId, memo);

                dialog.cancel();
                refreshMemoPreview();

                if (appWidgetId == 0) {
                    // ステータスバー通知の更新
                    if (AppPreferences.getInstance().isNotificationEnabled()) {
                        NotificationController.enable(getApplicationContext());
                    }
                }
            }
        });
        v.findViewById(R.id.LayoutVoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();

                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.memo_input_speak));
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // The result returns through onActivityResult with REQUEST_CODE_VOICE_MEMO;
                    // with no recognizer installed a toast explains why instead.
                    startActivityForResult(intent, REQUEST_CODE_VOICE_MEMO);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, getString(R.string.memo_no_input_speak), Toast.LENGTH_LONG).show();
                }
            }
        });
        v.findViewById(R.id.LayoutClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playClickSound();
                // Clears only the field; the stored memo stays until Save.
                memoEdit.setText("");
            }
        });
        dialog.show();

        // Posted 100 ms after show, so it runs after the dialog is up; it opens the keyboard and
        // puts the cursor after the original memo text.
        UiHandler.postDelayed(new UiHandler.UiRunnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(memoEdit, 0);
                memoEdit.setSelection(memo.length());
            }
        }, 100);
    }

    /**
     * Back first closes the text-colour panel, then the opacity panel; only with neither visible
     * does the normal Back handling run.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (getTextColorVisibility() == View.VISIBLE) {
                        hideTextColorPanel();
                        return true;
                    } else if (getOpacityVisibility() == View.VISIBLE) {
                        hideOpacityPanel();
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Concatenates every returned phrase (the request asks for one) and inserts the result at
        // the field's cursor. Example: 'buy milk', cursor 3, spoken ' oat' → 'buy oat milk', with
        // the cursor moved to 7, the end of the inserted text.
        if (requestCode == REQUEST_CODE_VOICE_MEMO && resultCode == RESULT_OK) {
            StringBuilder builder = new StringBuilder();
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            for (int i = 0, size = results.size(); i < size; i++) {
                builder.append(results.get(i));
            }

            if (memoEdit != null) {
                final String beforeText = memoEdit.getText().toString();
                final String spokenText = builder.toString();

                // Text and cursor are captured now and applied 50 ms later on the UI handler.
                final int cursor = memoEdit.getSelectionStart();

                UiHandler.postDelayed(new UiHandler.UiRunnable() {
                    @Override
                    public void run() {


                        String front = "";
                        String back = "";
                        if (cursor != -1) {
                            front = beforeText.substring(0, cursor);
                            back = beforeText.substring(cursor, beforeText.length());
                        }
                        String newSpeak = front + spokenText;
                        memoEdit.setText(newSpeak + back);

                        memoEdit.setSelection(newSpeak.length());
                    }
                }, 50);
            }
        }
        // The superclass still receives every result, including those handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
