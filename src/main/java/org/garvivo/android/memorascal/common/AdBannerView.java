package org.garvivo.android.memorascal.common;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.garvivo.android.memorascal.R;

/**
 * The app's own banner: an icon and a line of text, a tap on either opens the maker's store page.
 */
public class AdBannerView {
    public void load(final Activity activity, ImageView imageAd, TextView textAd) {
        imageAd.setImageResource(R.drawable.img_ad_icon);
        textAd.setText(R.string.ad_banner_text);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openGameStore(activity);
            }
        };
        imageAd.setOnClickListener(listener);
        textAd.setOnClickListener(listener);
    }
}
