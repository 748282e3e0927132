// Stand-in for Google Mobile Ads' AdSize: a banner size; the anchored adaptive banner is 50dp high.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(this.heightDp * context.getResources().getDisplayMetrics().density);
    }
}
