/*
 * Runs one Huawei billing resolution inside a short-lived activity and hands its outcome to
 * MRGSHuaweiBilling. launchBilling packs a StatusFix into the intent. On first creation onCreate
 * unpacks it and starts the resolution with request code 100, while a recreated instance only
 * restores it from saved state, so the flow is not started twice. onActivityResult parses the IAP
 * response code and purchase info from the returned intent, reports them through
 * onPurchasesUpdated and finishes. If sending the resolution throws, -1 is reported with no result
 * and the activity finishes at once.
 */
package ru.pelraro.mrgservice.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import ru.pelraro.mrgservice.MRGSHuaweiBilling;
import ru.pelraro.mrgservice.MRGSLog;

/**
 * Proxy activity that starts the Huawei billing resolution and forwards its result.
 */
public class HuaweiBillingProxyActivity extends Activity {

    private static final String TAG = HuaweiBillingProxyActivity.class.getSimpleName();
    private static final String KEY_RESOLUTION = "resolution";
    /**
     * Tags the resolution request so onActivityResult can tell its result apart from any other.
     */
    private static final int REQUEST_CODE_LAUNCH_ACTIVITY = 100;
    /**
     * IAP response code for success; any other value, or a non-OK activity result code, is logged
     * before being passed on.
     */
    private static final int RESPONSE_CODE_OK = 0;

    /**
     * Kept so onSaveInstanceState can write it back if the activity is recreated while the flow is
     * open.
     */
    private StatusFix resolution;

    public static void launchBilling(Context context, StatusFix resolution) {
        Intent intent = new Intent(context, HuaweiBillingProxyActivity.class);
        intent.putExtra(KEY_RESOLUTION, resolution);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MRGSLog.vp(TAG + " Launching Huawei Store billing flow");

            resolution = getIntent().getParcelableExtra(KEY_RESOLUTION);
            try {
                resolution.startResolutionForResult(this, REQUEST_CODE_LAUNCH_ACTIVITY);
            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp(TAG + " Got exception while trying to start a purchase flow: " + e);
                MRGSHuaweiBilling.instance().onPurchasesUpdated(-1, null);

                finish();
            }
        } else {
            MRGSLog.vp(TAG + " Launching Play Store billing flow from savedInstanceState");

            resolution = savedInstanceState.getParcelable(KEY_RESOLUTION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_RESOLUTION, resolution);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LAUNCH_ACTIVITY) {
            int responseCode = IapClientHelper.parseRespCodeFromIntent(data);

            if (resultCode != Activity.RESULT_OK || responseCode != RESPONSE_CODE_OK) {
                MRGSLog.vp(TAG + " Activity finished with resultCode " + resultCode + " and billing's responseCode: " + responseCode);
            }

            // Parsed and forwarded even when the codes above signal failure, leaving the decision
            // to onPurchasesUpdated.
            PurchaseResultInfo result = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            MRGSHuaweiBilling.instance().onPurchasesUpdated(responseCode, result);
        } else {
            MRGSLog.vp(TAG + " Got onActivityResult with wrong requestCode: "
                    + requestCode + "; skipping...");
        }
        // Finishes for any request code; an unexpected one is dropped without notifying billing.
        finish();
    }
}
