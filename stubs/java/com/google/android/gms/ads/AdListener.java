// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here:
// only the members that MainActivity calls. An ad loads at once and shows nothing.
package com.google.android.gms.ads;

/** Told what an ad does; the app overrides the calls it cares about. */
public abstract class AdListener {
    public void onAdOpened() { }

    public void onAdClosed() { }
}
