/*
 * Holds the colour resource ids that stored indexes point into, so a stored index must stay below
 * its array's length. PesoWidgetProvider reads textColors by each memo's text colour index when it
 * draws a widget, so the order of each array is what every stored index means.
 */
package core;

import org.garvivo.android.memorascal.R;

/**
 * Colour resources of the settings and the memo text; a stored index is a position here.
 */
public class ColorResources {
    // LayoutTop backgrounds; index 2 is the default.
    public static final int[] topBackgrounds = new int[]{
            R.color.main_back_01, R.color.main_back_02, R.color.main_back_03, R.color.main_back_04,
            R.color.main_back_05, R.color.main_back_06, R.color.main_back_07, R.color.main_back_08,
            R.color.main_back_09, R.color.main_back_10, R.color.main_back_11,
    };

    // LayoutBottom (menu) backgrounds.
    public static final int[] bottomBackgrounds = new int[]{
            R.color.menu_back_01, R.color.menu_back_02, R.color.menu_back_03, R.color.menu_back_04,
            R.color.menu_back_05, R.color.menu_back_06, R.color.menu_back_07,
    };

    /**
     * Memo text colours, 20 entries, so valid indexes are 0 to 19; an index outside that throws
     * when a widget is drawn.
     */
    public static final int[] textColors = new int[]{
            R.color.text_color_01, R.color.text_color_02, R.color.text_color_03, R.color.text_color_04,
            R.color.text_color_05, R.color.text_color_06, R.color.text_color_07, R.color.text_color_08,
            R.color.text_color_09, R.color.text_color_10, R.color.text_color_11, R.color.text_color_12,
            R.color.text_color_13, R.color.text_color_14, R.color.text_color_15, R.color.text_color_16,
            R.color.text_color_17, R.color.text_color_18, R.color.text_color_19, R.color.text_color_20,
    };
}
