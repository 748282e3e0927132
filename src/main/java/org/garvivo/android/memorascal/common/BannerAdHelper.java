/*
 * Places an anchored adaptive banner in the activity's adView_container and starts loading it.
 * loadBanner starts Mobile Ads initialisation without waiting for it to finish. It then adds a new
 * AdView to the container, sets the container's height to the ad's height for the current
 * orientation and screen width, and loads the request. The container must exist in the activity's
 * layout and have margin layout params, because its params are cast to MarginLayoutParams.
 */
package org.garvivo.android.memorascal.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.garvivo.android.memorascal.R;

public class BannerAdHelper {
    private Activity activity;

    public BannerAdHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Determine the screen width in dp to use for the ad width.
     */
    public static AdSize getAdaptiveBannerSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the pixel width to dp: a 1080-pixel screen at density 2.625 gives 1080 / 2.625
        // = 411.43, which the int cast truncates to 411.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public void loadBanner() {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // ignore.
            }
        });

        LinearLayout adContainer = activity.findViewById(R.id.adView_container);
        AdView adView = new AdView(activity);
        // remove focus.
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        // Each call appends another AdView; the container is not cleared first.
        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdaptiveBannerSize(activity);
        adContainer.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) adContainer.getLayoutParams();
        // The container takes the ad's height before the ad arrives, so the space is reserved
        // while the request runs.
        p.height = adSize.getHeightInPixels(activity.getApplicationContext());
        adContainer.setLayoutParams(p);
        // The ad size has to be set before loadAd is called.
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

}
