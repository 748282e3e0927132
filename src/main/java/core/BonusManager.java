package core;

import android.text.TextUtils;

import org.garvivo.android.memorascal.common.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pending bonus: four character ids kept comma separated in AppPreferences' bonus stamp
 * until the bonus dialog has been shown.
 */
public class BonusManager {

    /**
     * Returns the kept ids, or picks four distinct characters not yet unlocked at random and keeps
     * them. Null when fewer than four characters are still locked.
     */
    public static List<Integer> getPendingBonuses() {
        List<Integer> ids = new ArrayList<>();
        String stamp = AppPreferences.getInstance().getBonusStamp();
        if (!TextUtils.isEmpty(stamp)) {
            for (String id : stamp.split(",")) {
                ids.add(Integer.parseInt(id));
            }
            return ids;
        }
        StickerCatalog catalog = StickerCatalog.getInstance();
        for (int i = 0; i < StickerCatalog.characterDrawables.length; i++) {
            if (!catalog.isCharacterUnlocked(i)) {
                ids.add(i);
            }
        }
        if (ids.size() < 4) {
            return null;
        }
        Collections.shuffle(ids);
        ids = new ArrayList<>(ids.subList(0, 4));
        AppPreferences.getInstance().setBonusStamp(TextUtils.join(",", ids));
        return ids;
    }

    /**
     * Clears the kept ids and moves the bonus day on from the day just shown.
     */
    public static void markShown(int day) {
        AppPreferences.getInstance().setBonusStamp("");
        AppPreferences.getInstance().setBonusDay(day + 1);
    }
}
