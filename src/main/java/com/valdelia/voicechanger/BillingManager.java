package com.valdelia.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.BillingService;

/**
 * Remove-ads purchase through the store's billing service. setup asks whether the item is owned,
 * startBuy opens the store's purchase screen and handleActivityResult takes its answer.
 */
public class BillingManager {
    static final String ITEM_REMOVE_ADS = "remove_ads";
    static final int REQUEST_BUY = 10001;

    private final MainActivity activity;
    private BillingService service;

    public BillingManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setup() {
        service = BillingService.connect(activity);
        if (service == null) {
            // The store can't be reached, so nothing can be bought.
            activity.isProblem = true;
            activity.buyView.setVisibility(View.INVISIBLE);
        } else if (service.isOwned(ITEM_REMOVE_ADS)) {
            setBought();
        }
    }

    public void startBuy() {
        if (service != null) {
            activity.startActivityForResult(service.getPurchaseIntent(ITEM_REMOVE_ADS), REQUEST_BUY);
        }
    }

    /** False for a result that isn't the purchase's; the purchase counts only once the store confirms it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_BUY) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && service != null && service.confirmPurchase(data)) {
            setBought();
        }
        return true;
    }

    public void destroy() {
        if (service != null) {
            service.disconnect();
            service = null;
        }
    }

    private void setBought() {
        activity.setBuyChoise();
        activity.isBuy = true;
        activity.buyView.setVisibility(View.INVISIBLE);
        // setup runs before MainActivity looks its banners up, so they are found in the content view.
        for (int id : new int[] { R.id.adViewHome, R.id.adView }) {
            View ad = activity.findViewById(id);
            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
        }
    }
}
