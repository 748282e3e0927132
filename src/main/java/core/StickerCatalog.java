/*
 * Maps an index of each kind (sticky, character, item) to its drawable and to two persisted flags,
 * and holds no state of its own: every flag read and write goes straight to AppPreferences, so one
 * instance serves every caller. The widgets index the public arrays directly,
 * NotificationController uses getCharacterDrawable for thumbnails, and BonusManager walks
 * characterDrawables asking isCharacterUnlocked to find locked characters. The same private
 * helpers serve all three kinds, so keys differ only by the prefix passed in.
 */
package core;

import org.garvivo.android.memorascal.MainActivity;
import org.garvivo.android.memorascal.R;
import org.garvivo.android.memorascal.common.AppPreferences;

/**
 * The art of the stickies, characters and items, and their unlocked and new marks. A mark is kept
 * in AppPreferences under its kind's key followed by the index. Index 0 of each kind is unlocked
 * from the start; nothing is new at first.
 */
public class StickerCatalog {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final StickerCatalog INSTANCE = new StickerCatalog();

    /**
     * Key prefixes. Changing one stops every flag already stored under it from being read, so each
     * index would fall back to its default: only index 0 unlocked, nothing new.
     */
    private static final String STICKY = "pref_sticky_";
    private static final String CHARACTER = "pref_character_";
    private static final String ITEM = "pref_kisekae_item_";

    /**
     * 23 sticky backgrounds, valid indexes 0 to 22; the widget reads this array by the memo's
     * getKeyBack value.
     */
    public static final int[] stickyDrawables = new int[]{
            R.drawable.memo_back_01, R.drawable.memo_back_02, R.drawable.memo_back_03, R.drawable.memo_back_04, R.drawable.memo_back_05,
            R.drawable.memo_back_06, R.drawable.memo_back_07, R.drawable.memo_back_08, R.drawable.memo_back_09, R.drawable.memo_back_10,
            R.drawable.memo_back_11, R.drawable.memo_back_12, R.drawable.memo_back_13, R.drawable.memo_back_14, R.drawable.memo_back_15,
            R.drawable.memo_back_16, R.drawable.memo_back_17, R.drawable.memo_back_18, R.drawable.memo_back_19, R.drawable.memo_back_20,
            R.drawable.memo_back_21, R.drawable.memo_back_22, R.drawable.memo_back_23,
    };

    /**
     * 117 full character images, indexes 0 to 116. BonusManager's candidate range is this array's
     * length, and the widget draws from it by the memo's getPeso value.
     */
    public static final int[] characterDrawables = new int[]{
            R.drawable.img_character_001, R.drawable.img_character_002, R.drawable.img_character_003, R.drawable.img_character_004,
            R.drawable.img_character_005, R.drawable.img_character_006, R.drawable.img_character_007, R.drawable.img_character_008,
            R.drawable.img_character_009, R.drawable.img_character_010, R.drawable.img_character_011, R.drawable.img_character_012,
            R.drawable.img_character_013, R.drawable.img_character_014, R.drawable.img_character_015, R.drawable.img_character_016,
            R.drawable.img_character_017, R.drawable.img_character_018, R.drawable.img_character_019, R.drawable.img_character_020,
            R.drawable.img_character_021, R.drawable.img_character_022, R.drawable.img_character_023, R.drawable.img_character_024,
            R.drawable.img_character_025, R.drawable.img_character_026, R.drawable.img_character_027, R.drawable.img_character_028,
            R.drawable.img_character_029, R.drawable.img_character_030, R.drawable.img_character_031, R.drawable.img_character_032,
            R.drawable.img_character_033, R.drawable.img_character_034, R.drawable.img_character_035, R.drawable.img_character_036,
            R.drawable.img_character_037, R.drawable.img_character_038, R.drawable.img_character_039, R.drawable.img_character_040,
            R.drawable.img_character_041, R.drawable.img_character_042, R.drawable.img_character_043, R.drawable.img_character_044,
            R.drawable.img_character_045, R.drawable.img_character_046, R.drawable.img_character_047, R.drawable.img_character_048,
            R.drawable.img_character_049, R.drawable.img_character_050, R.drawable.img_character_051, R.drawable.img_character_052,
            R.drawable.img_character_053, R.drawable.img_character_054, R.drawable.img_character_055, R.drawable.img_character_056,
            R.drawable.img_character_057, R.drawable.img_character_058, R.drawable.img_character_059, R.drawable.img_character_060,
            R.drawable.img_character_061, R.drawable.img_character_062, R.drawable.img_character_063, R.drawable.img_character_064,
            R.drawable.img_character_065, R.drawable.img_character_066, R.drawable.img_character_067, R.drawable.img_character_068,
            R.drawable.img_character_069, R.drawable.img_character_070, R.drawable.img_character_071, R.drawable.img_character_072,
            R.drawable.img_character_073, R.drawable.img_character_074, R.drawable.img_character_075, R.drawable.img_character_076,
            R.drawable.img_character_077, R.drawable.img_character_078, R.drawable.img_character_079, R.drawable.img_character_080,
            R.drawable.img_character_081, R.drawable.img_character_082, R.drawable.img_character_083, R.drawable.img_character_084,
            R.drawable.img_character_085, R.drawable.img_character_086, R.drawable.img_character_087, R.drawable.img_character_088,
            R.drawable.img_character_089, R.drawable.img_character_090, R.drawable.img_character_091, R.drawable.img_character_092,
            R.drawable.img_character_093, R.drawable.img_character_094, R.drawable.img_character_095, R.drawable.img_character_096,
            R.drawable.img_character_097, R.drawable.img_character_098, R.drawable.img_character_099, R.drawable.img_character_100,
            R.drawable.img_character_101, R.drawable.img_character_102, R.drawable.img_character_103, R.drawable.img_character_104,
            R.drawable.img_character_105, R.drawable.img_character_106, R.drawable.img_character_107, R.drawable.img_character_108,
            R.drawable.img_character_109, R.drawable.img_character_110, R.drawable.img_character_111, R.drawable.img_character_112,
            R.drawable.img_character_113, R.drawable.img_character_114, R.drawable.img_character_115, R.drawable.img_character_116,
            R.drawable.img_character_117,
    };

    /**
     * 20 item images, indexes 0 to 19, read by the widget through the memo's getItem value.
     */
    public static final int[] itemDrawables = new int[]{
            R.drawable.item_01, R.drawable.item_02, R.drawable.item_03, R.drawable.item_04, R.drawable.item_05, R.drawable.item_06,
            R.drawable.item_07, R.drawable.item_08, R.drawable.item_09, R.drawable.item_10, R.drawable.item_11, R.drawable.item_12,
            R.drawable.item_13, R.drawable.item_14, R.drawable.item_15, R.drawable.item_16, R.drawable.item_17, R.drawable.item_18,
            R.drawable.item_19, R.drawable.item_20,
    };

    private StickerCatalog() {
    }

    public static StickerCatalog getInstance() {
        return INSTANCE;
    }

    // The sticky and item art serve as their own thumbnails.
    public int getStickyDrawable(int index) {
        return stickyDrawables[index];
    }

    /**
     * Unlike the other getters, this returns the thumbnail from MainActivity's
     * characterThumbDrawables, not characterDrawables. The same index is used for both, and an
     * index past the thumbnail array throws.
     */
    public int getCharacterDrawable(int index) {
        return MainActivity.characterThumbDrawables[index];
    }

    public int getItemDrawable(int index) {
        return itemDrawables[index];
    }

    /**
     * Builds the key as prefix + "unlocked" + index, so CHARACTER with 5 gives
     * pref_character_unlocked5. The index == 0 default applies only while nothing is stored for
     * that key.
     */
    private boolean isUnlocked(String kind, int index) {
        return AppPreferences.getInstance().getBoolean(kind + "unlocked" + index, index == 0);
    }

    /**
     * Writes the flag explicitly, so storing false for index 0 overrides its unlocked default from
     * then on.
     */
    private void setUnlocked(String kind, int index, boolean value) {
        AppPreferences.getInstance().putBoolean(kind + "unlocked" + index, value);
    }

    /**
     * Uses the same key scheme with the word new, so ITEM with 3 gives pref_kisekae_item_new3;
     * unset keys read as false.
     */
    private boolean isNew(String kind, int index) {
        return AppPreferences.getInstance().getBoolean(kind + "new" + index, false);
    }

    /**
     * Stores the mark under the same key that isNew reads, so the two must keep building it the
     * same way.
     */
    private void setNew(String kind, int index, boolean value) {
        AppPreferences.getInstance().putBoolean(kind + "new" + index, value);
    }

    /**
     * Each public wrapper binds its kind's prefix. None checks the index against its array, so any
     * int is accepted and stored.
     */
    public boolean isStickyUnlocked(int index) {
        return isUnlocked(STICKY, index);
    }

    public void setStickyUnlocked(int index, boolean value) {
        setUnlocked(STICKY, index, value);
    }

    public boolean isStickyNew(int index) {
        return isNew(STICKY, index);
    }

    public void setStickyNew(int index, boolean value) {
        setNew(STICKY, index, value);
    }

    /**
     * BonusManager calls this for each index below characterDrawables.length to collect the locked
     * characters.
     */
    public boolean isCharacterUnlocked(int index) {
        return isUnlocked(CHARACTER, index);
    }

    /**
     * Unlocking here removes the index from BonusManager's candidates; a pending bonus that is
     * already stored keeps its ids.
     */
    public void setCharacterUnlocked(int index, boolean value) {
        setUnlocked(CHARACTER, index, value);
    }

    public boolean isCharacterNew(int index) {
        return isNew(CHARACTER, index);
    }

    public void setCharacterNew(int index, boolean value) {
        setNew(CHARACTER, index, value);
    }

    public boolean isItemUnlocked(int index) {
        return isUnlocked(ITEM, index);
    }

    public void setItemUnlocked(int index, boolean value) {
        setUnlocked(ITEM, index, value);
    }

    public boolean isItemNew(int index) {
        return isNew(ITEM, index);
    }

    public void setItemNew(int index, boolean value) {
        setNew(ITEM, index, value);
    }
}
