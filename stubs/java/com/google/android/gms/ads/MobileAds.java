// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): nothing to initialize.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() { }

    public static void initialize(Context context, String appId) { }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
