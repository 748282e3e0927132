/*
 * Seeds a memo, a star count and a current last-launch time, then launches from the launcher and
 * checks the main screen's memo preview, remaining-character count and star row.
 */
package org.garvivo.android.memorascal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void launcherShowsStoredMemoCountAndStars() {
        prefs().setMemo(0, "Buy milk");
        prefs().setGameGachaStar(2);
        prefs().setLastLaunchTime(System.currentTimeMillis());

        MainActivity activity = launch();

        assertEquals("Buy milk", ((TextView) activity.findViewById(R.id.TextPreviewMemo)).getText().toString());
        // "Buy milk" has 8 characters, and 10000 - 8 leaves 9992.
        assertEquals(activity.getString(R.string.memo_limit, 9992),
                ((TextView) activity.findViewById(R.id.TextLimit)).getText().toString());
        // Two stars show ImageStar2 and hide stars 3 and 4.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageStar2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ImageStar3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ImageStar4).getVisibility());
    }
}
