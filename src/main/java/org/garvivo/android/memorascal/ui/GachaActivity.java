/*
 * Shows the result of one gacha draw. On first creation it picks a uniform index over all
 * characters and items, unlocks that entry through unlock, and keeps both the index and whether it
 * was new in fields. On recreation it reads both back from the saved Bundle instead. The same two
 * values then pick the drawable and the result text, and the close button only finishes.
 */
package org.garvivo.android.memorascal.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import core.StickerCatalog;

import org.garvivo.android.memorascal.R;
import org.garvivo.android.memorascal.common.AppPreferences;
import org.garvivo.android.memorascal.common.AppUtils;

/**
 * One gacha draw, its star already paid: a character or an item, each of the 137 alike. A locked
 * one is unlocked and marked new, and sets the kisekae badge. The result survives recreation, so
 * a rotation draws nothing more.
 */
public class GachaActivity extends Activity {
    private static final String STATE_DRAW = "state_draw";
    private static final String STATE_NEW = "state_new";

    /**
     * Characters first (0..116), then items (117..136).
     */
    private int draw;
    /**
     * Whether this draw unlocked its entry. It is kept separately because after unlock the catalog
     * reports the entry as unlocked, so asking again after recreation would show it as owned.
     */
    private boolean isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_NoTitleBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gacha);
        int characters = StickerCatalog.characterDrawables.length;
        if (savedInstanceState == null) {
            // An exclude of -1 is out of range, so randomIndex returns a plain nextInt over the
            // whole size with no entry skipped.
            this.draw = AppUtils.randomIndex(characters + StickerCatalog.itemDrawables.length, -1);
            // Only a fresh creation unlocks, so recreation never unlocks a second entry or sets
            // the badge again.
            this.isNew = unlock(this.draw, characters);
        } else {
            this.draw = savedInstanceState.getInt(STATE_DRAW);
            this.isNew = savedInstanceState.getBoolean(STATE_NEW);
        }

        boolean isCharacter = this.draw < characters;
        // Items are offset by the character count. With 117 characters, a draw of 120 is item 3,
        // shown below as number 4 because the text uses index + 1.
        int index = isCharacter ? this.draw : this.draw - characters;
        ((ImageView) findViewById(R.id.ImageGachaResult)).setImageResource(isCharacter
                ? StickerCatalog.characterDrawables[index] : StickerCatalog.itemDrawables[index]);
        String kind = getString(isCharacter ? R.string.ui_gacha_character : R.string.ui_gacha_item);
        ((TextView) findViewById(R.id.TextGachaResult)).setText(getString(
                this.isNew ? R.string.ui_gacha_new : R.string.ui_gacha_owned, kind, index + 1));
        findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_DRAW, this.draw);
        outState.putBoolean(STATE_NEW, this.isNew);
    }

    /**
     * Unlocks the drawn character or item if it is locked; returns whether it was.
     */
    private static boolean unlock(int draw, int characters) {
        StickerCatalog catalog = StickerCatalog.getInstance();
        if (draw < characters) {
            if (catalog.isCharacterUnlocked(draw)) {
                return false;
            }
            catalog.setCharacterUnlocked(draw, true);
            catalog.setCharacterNew(draw, true);
        } else {
            int item = draw - characters;
            if (catalog.isItemUnlocked(item)) {
                return false;
            }
            catalog.setItemUnlocked(item, true);
            catalog.setItemNew(item, true);
        }
        // 着せ替えバッジ表示
        AppPreferences.getInstance().setKisekaeBadge(true);
        return true;
    }
}
