package org.garvivo.android.memorascal.common;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Singleton that keeps at most one rewarded ad and remembers an earned reward until consumeReward,
 * so the reward message can be shown on the next resume.
 */
public class RewardedAdManager {
    private static RewardedAdManager INSTANCE = new RewardedAdManager();

    private RewardedAd rewardedAd;
    private boolean rewardEarned;

    public interface RewardedAdCallback {
        void onAdLoaded();

        void onAdFailed();
    }

    protected RewardedAdManager() {
    }

    public static synchronized RewardedAdManager getInstance() {
        return RewardedAdManager.INSTANCE;
    }

    private String getAdUnitId() {
        return "YOUR_REWARDED_AD_UNIT_ID";
    }

    /**
     * Requests a new ad, which replaces any ad held, and reports the result to the callback.
     */
    public void loadAd(Activity activity, final RewardedAdCallback callback) {
        RewardedAd.load(activity, getAdUnitId(), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                RewardedAdManager.this.rewardedAd = ad;
                callback.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                RewardedAdManager.this.rewardedAd = null;
                callback.onAdFailed();
            }
        });
    }

    /**
     * Shows the loaded ad, if any. The reward is marked earned before the listener hears of it.
     */
    public void showAd(Activity activity, final OnUserEarnedRewardListener listener) {
        if (this.rewardedAd == null) {
            return;
        }
        this.rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                RewardedAdManager.this.rewardEarned = true;
                listener.onUserEarnedReward(rewardItem);
            }
        });
    }

    /**
     * Drops the used ad. The earned mark stays until consumeReward.
     */
    public void clearReward() {
        this.rewardedAd = null;
    }

    public boolean isRewardEarned() {
        return this.rewardEarned;
    }

    public void consumeReward() {
        this.rewardEarned = false;
    }
}
