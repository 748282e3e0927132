/*
 * Holds one process-wide Firebase Analytics handle, sends click and view events that each carry a
 * single string parameter, and sets user properties. init must run before any other call, since
 * every method uses the instance it stores. AppPreferences must already be initialised, because
 * init reads the install referrer from it.
 */
package org.garvivo.android.memorascal.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    private static AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private FirebaseAnalytics firebaseAnalytics;

    protected AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance() {
        return AnalyticsTracker.INSTANCE;
    }

    private void logEvent(String event, Bundle params) {
        this.firebaseAnalytics.logEvent(event, params);
    }

    public void init(Context context) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Without a stored referrer, the property is sent as "organic".
        setUserProperty("install_referrer", AppPreferences.getInstance().getInstallReferrer());
    }

    public void logClick(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        this.logEvent("click", bundle);
    }

    public void logView(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        this.logEvent("view", bundle);
    }

    public void setUserProperty(String key, String value) {
        this.firebaseAnalytics.setUserProperty(key, value);
    }
}
