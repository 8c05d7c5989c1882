// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.reward): the reward of a
// watched video; the app reads nothing of it.
package com.google.android.gms.ads.reward;

public interface RewardItem { }
