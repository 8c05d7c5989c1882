// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.reward): a rewarded video that
// loads at once; show() tells the listener what a video watched to its end tells it, and shows
// nothing.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem() { });
        listener.onRewardedVideoAdClosed();
    }
}
