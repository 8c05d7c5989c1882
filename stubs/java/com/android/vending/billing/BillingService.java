// Stand-in for the store's billing service, which cannot be had here. It answers unpaid: it owns
// nothing and confirms no purchase, unless a test's own call to setBought marks an item bought.
// setReachable(false) lets a test play a store that cannot be reached.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public final class BillingService {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_ITEM = "item";

    private static final Set<String> bought = new HashSet<String>();
    private static boolean reachable = true;

    private BillingService() { }

    /** The connection to the store, or null when the store cannot be reached. */
    public static synchronized BillingService connect(Context context) {
        return reachable ? new BillingService() : null;
    }

    public boolean isOwned(String item) {
        synchronized (BillingService.class) {
            return bought.contains(item);
        }
    }

    /** The store's purchase screen for item; its result carries the item back. */
    public Intent getPurchaseIntent(String item) {
        return new Intent(ACTION_PURCHASE).putExtra(EXTRA_ITEM, item);
    }

    /** True only when the result names an item that the store holds as bought. */
    public boolean confirmPurchase(Intent result) {
        return result != null && result.getStringExtra(EXTRA_ITEM) != null
                && isOwned(result.getStringExtra(EXTRA_ITEM));
    }

    public void disconnect() { }

    public static synchronized void setBought(String item, boolean isBought) {
        if (isBought) {
            bought.add(item);
        } else {
            bought.remove(item);
        }
    }

    public static synchronized void setReachable(boolean isReachable) {
        reachable = isReachable;
    }
}
