/*
 * Loads an app-open ad and shows it each time the app as a whole comes to the foreground. init
 * registers the manager for activity callbacks and for process lifecycle events. The activity
 * callbacks keep currentActivity pointing at the activity most recently started or resumed. On
 * process start, the cached ad is shown over that activity, or a load begins, unless the remote
 * config value app_open_ads_freq is "none". A loaded ad stays usable for four hours from loadTime.
 * After it is dismissed, the single reference is cleared and the next load starts.
 */
package org.garvivo.android.memorascal.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;

import org.garvivo.android.memorascal.MemoApplication;

public class ArtsOpenAdManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private AppOpenAd appOpenAd = null;
    /**
     * Set when the ad reports it is on screen and cleared on dismissal; while it is set, no second
     * show starts.
     */
    private boolean isShowingAd = false;

    // Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
    private long loadTime = 0;

    /**
     * The suppression covers the lint warning about a static object that holds an Activity through
     * currentActivity.
     */
    @SuppressLint("StaticFieldLeak")
    private final static ArtsOpenAdManager instance = new ArtsOpenAdManager();
    private Activity currentActivity;
    private MemoApplication application;

    protected ArtsOpenAdManager() {
    }

    private String getAdUnitId() {
        return "YOUR_APP_OPEN_AD_UNIT_ID";
    }

    public static synchronized ArtsOpenAdManager getInstance() {
        return ArtsOpenAdManager.instance;
    }

    /**
     * Compares the time since the last load with the window. For hours 4 the limit is 14,400,000
     * ms, so an ad loaded five hours ago counts as stale. While loadTime is still 0, the
     * difference is the whole current epoch time and the check fails.
     */
    private boolean wasLoadedWithinHours(long hours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long hoursMillis = hours * DateUtils.HOUR_IN_MILLIS;
        return dateDifference < hoursMillis;
    }

    public void loadAd() {
        // Skips the request while a fresh ad is cached; an expired ad is loaded over.
        if (isAdAvailable()) {
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        ArtsOpenAdManager.this.appOpenAd = ad;
                        // The stamp wasLoadedWithinHours uses to expire this ad.
                        ArtsOpenAdManager.this.loadTime = (new Date()).getTime();
                    }

                    // A failed load changes no state; the next load comes on the next process
                    // start or dismissal.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        super.onAdFailedToLoad(loadAdError);
                    }
                };
        AdRequest request = createAdRequest();
        // Uses the application stored by init, so init must run first; the ad is requested in
        // portrait orientation.
        AppOpenAd.load(
                this.application, getAdUnitId(), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void init(MemoApplication application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the held activity whichever one is destroyed; the next started or resumed
        // activity sets it again.
        this.currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // empty
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The ad is shown over whichever activity was resumed or started last.
        this.currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // empty
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // empty
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the app's first activity becomes visible, not on
     * each switch between activities.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        String mode = FirebaseRemoteConfig.getInstance().getString("app_open_ads_freq");
        // Only the exact value "none" turns the ad off; any other value lets it show.
        if (!TextUtils.equals(mode, "none")) {
            showAdIfAvailable();
        }
    }

    public boolean isAdAvailable() {
        // Fixed four-hour expiry window.
        return this.appOpenAd != null && wasLoadedWithinHours(4);
    }

    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!this.isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            ArtsOpenAdManager.this.appOpenAd = null;
                            ArtsOpenAdManager.this.isShowingAd = false;

                            // Loads the next ad right after dismissal, so one can be ready for the
                            // next return to the foreground.
                            loadAd();
                        }

                        // A failed show leaves appOpenAd set and isShowingAd false, so the next
                        // process start tries the same ad again while it is under four hours old.
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // ignore.
                            super.onAdFailedToShowFullScreenContent(adError);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            ArtsOpenAdManager.this.isShowingAd = true;
                        }
                    };
            this.appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // Shown over currentActivity as last set by the activity callbacks.
            this.appOpenAd.show(this.currentActivity);

        } else {
            // Reached when an ad is already on screen or none is ready; loadAd itself skips the
            // request while a fresh ad is cached.
            loadAd();
        }
    }
}
