/*
 * A single shared instance that tells whether myTracker is on and passes purchases to it. isEnable
 * reads the remote config anew on every call. trackPurchaseEvent parses both JSON strings before
 * handing them on.
 */
package ru.pelraro.mrgservice;

import com.my.tracker.MyTracker;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Bridge to the myTracker SDK. It is on when the server config carries a myTracker key.
 */
public final class MRGSMyTracker {
    private static final MRGSMyTracker INSTANCE = new MRGSMyTracker();

    private MRGSMyTracker() {
    }

    public static MRGSMyTracker getInstance() {
        return INSTANCE;
    }

    public boolean isEnable() {
        MRGSRemoteConfig config = MRGSRemoteConfig.getInstance();
        // False while no config is loaded, and also when the loaded key is null or empty.
        return config.hasConfig() && MRGSStringUtils.isNotEmpty(config.getConfig().getMyTrackerApiKey());
    }

    public void trackPurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
        try {
            MyTracker.trackPurchaseEvent(new JSONObject(skuDetails), new JSONObject(purchaseData), dataSignature);
        } catch (JSONException e) {
            // Malformed skuDetails or purchaseData is logged and the event is dropped; nothing is
            // thrown to the caller.
            MRGSLog.error("MRGSMyTracker cannot track purchase", e);
        }
    }
}
