package org.garvivo.android.memorascal.common;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Starts the ads SDK; once it is ready, ArtsOpenAdManager loads an app open ad.
 */
public class AdManager {
    public void init(Activity activity) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                ArtsOpenAdManager.getInstance().loadAd();
            }
        });
    }
}
