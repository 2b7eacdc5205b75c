// Stand-in for the myTracker SDK (com.my.tracker): keeps the purchase events it was given, so a run can read them.
package com.my.tracker;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class MyTracker {
    /** Each tracked purchase: the SKU details JSON, the purchase JSON and the signature. */
    public static final List<Object[]> purchaseEvents = new ArrayList<>();

    private MyTracker() {
    }

    public static synchronized void trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String dataSignature) {
        purchaseEvents.add(new Object[]{skuDetails, purchaseData, dataSignature});
    }
}
