/*
 * Sends purchase events to AppsFlyer under the single event name "af_purchase". A Google purchase
 * is turned into revenue, currency and product fields from its SKU details JSON; Samsung and
 * Huawei items are passed on with their own keys. All three paths meet in logPurchase, which logs
 * the values verbosely and then hands them to AppsFlyerLib with the app context from MRGService.
 */
package ru.pelraro.mrgservice;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridge to the AppsFlyer SDK: purchases the server checked for the first time are logged there.
 */
public final class MRGSAnalytics {
    private static final MRGSAnalytics INSTANCE = new MRGSAnalytics();

    private MRGSAnalytics() {
    }

    public static MRGSAnalytics getInstance() {
        return INSTANCE;
    }

    /** A Google purchase: revenue, currency and product come from the SKU details JSON. */
    public void trackPurchase(String skuDetails, String purchaseData, String dataSignature) {
        try {
            JSONObject details = new JSONObject(skuDetails);
            Map<String, Object> values = new HashMap<>();
            // Micros to units: 990000 gives 0.99. optLong gives 0 when the field is missing, so
            // the revenue is then 0.
            values.put("af_revenue", details.optLong("price_amount_micros") / 1e6);
            // optString gives "" for a missing field, so the event is still logged.
            values.put("af_currency", details.optString("price_currency_code"));
            values.put("af_content_id", details.optString("productId"));
            logPurchase(values);
        } catch (JSONException e) {
            MRGSLog.error("MRGSAnalytics trackPurchase: skuDetails is not JSON", e);
        }
    }

    public void trackSamsungPurchase(MRGSMap item) {
        logPurchase(toValues(item));
    }

    public void trackHuaweiPurchase(MRGSMap item) {
        logPurchase(toValues(item));
    }

    private static Map<String, Object> toValues(MRGSMap item) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<Object, Object> entry : item.entrySet()) {
            // Keys become strings for AppsFlyer's map; values are passed as they are.
            values.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return values;
    }

    private void logPurchase(Map<String, Object> values) {
        MRGSLog.vp("MRGSAnalytics purchase: " + values);
        AppsFlyerLib.getInstance().logEvent(MRGService.getAppContext(), "af_purchase", values);
    }
}
