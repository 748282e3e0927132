package org.garvivo.android.memorascal;

import android.app.Application;

import org.garvivo.android.memorascal.common.AnalyticsTracker;
import org.garvivo.android.memorascal.common.AppPreferences;
import org.garvivo.android.memorascal.common.AppUtils;
import org.garvivo.android.memorascal.common.ArtsOpenAdManager;

/**
 * Sets up the singletons that every screen, widget and receiver reads. AnalyticsTracker reads
 * AppPreferences, so the order matters.
 */
public class MemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.getInstance().init(this);
        AppUtils.init(this);
        AnalyticsTracker.getInstance().init(this);
        ArtsOpenAdManager.getInstance().init(this);
    }
}
