// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a banner that can stand in
// a layout, loads at once and draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) { }
}
