/*
 * Tests the Samsung store, with IapHelper's static addProduct and allowPurchases setting what the
 * Samsung helper will offer and accept. start clears the Samsung singleton and builds the
 * "Samsung" SDK params (or none). It then starts the service through BillingHuaweiTest.start, adds
 * one product, sets a user and installs an EventDelegate that writes into the list shared with
 * BillingHuaweiTest. Last, it requests products without waiting, and each test awaits the event
 * text it expects. tearDown turns purchases off again so no test inherits another's setting.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Samsung store, started with billing=samsung and the "Samsung" SDK params. */
@RunWith(RobolectricTestRunner.class)
public class BillingSamsungTest {
    /**
     * The same list BillingHuaweiTest.await reads, so events from this store are seen by that
     * helper.
     */
    private static final List<String> events = BillingHuaweiTest.events;

    private MRGSBilling start(String operationMode) throws Exception {
        // The store is one per process: a fresh one shows what this start did.
        Field self = MRGSSamsungIAP.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
        Bundle sdkParams = new Bundle();
        // null leaves the "Samsung" bundle out entirely, the case
        // withoutSamsungParamsStartSkipsTheStore relies on.
        if (operationMode != null) {
            Bundle samsung = new Bundle();
            samsung.putString("enable", "true");
            samsung.putString("operationMode", operationMode);
            sdkParams.putBundle("Samsung", samsung);
        }
        BillingHuaweiTest.start("samsung", sdkParams);
        // Added after the store starts but before the product request below, so "crystals" loads
        // and "nope" does not.
        IapHelper.addProduct(new ProductVo("crystals", "Crystals", "A bag of crystals", 1.99, "$1.99", "USD", HelperDefine.PRODUCT_TYPE_ITEM));
        MRGSUsers.instance().setCurrentUserId("user-sam");
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegateEx(new BillingHuaweiTest.EventDelegate(events));
        events.clear();
        // Not awaited here: each test awaits the load's result itself, or the error when the store
        // was skipped.
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(Pair.create("crystals", "cons"), Pair.create("nope", "cons"))));
        return billing;
    }

    @After
    public void tearDown() {
        IapHelper.allowPurchases(false);
    }

    @Test
    public void startsInTestModeLoadsAndBuysCheckedByServer() throws Exception {
        MRGSBilling billing = start("OPERATION_MODE_TEST");
        assertTrue(billing instanceof MRGSSamsungIAP);
        assertTrue(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
        BillingHuaweiTest.await("products [crystals] invalid [nope]");

        IapHelper.allowPurchases(true);
        billing.buyItem("crystals", null, "sam-payload");
        BillingHuaweiTest.await("success crystals");
        JSONObject receipt = BillingHuaweiTest.server.receipts.received.get(BillingHuaweiTest.server.receipts.received.size() - 1);
        assertEquals("samsung", receipt.optString("BILLING"));
        assertEquals("crystals", receipt.getJSONObject("SAMSUNG_ITEM").optString("mItemId"));
        // Consumed: the store owns nothing any more.
        events.clear();
        billing.restoreTransaction();
        BillingHuaweiTest.await("restored");
        // The exact list shows the restore reported its completion and no owned item.
        assertEquals(Arrays.asList("restored"), events);
    }

    @Test
    public void failuresAndRestoredPurchasesCarryTheirOwnPayload() throws Exception {
        MRGSBilling billing = start("OPERATION_MODE_TEST");
        BillingHuaweiTest.await("products [crystals] invalid [nope]");
        IapHelper.allowPurchases(true);
        // Bought straight through IapHelper with payload "own", bypassing MRGSBilling, so the
        // store holds a purchase for restore to find.
        IapHelper.getInstance(RuntimeEnvironment.getApplication()).startPayment("crystals", "own", (error, purchase) -> { });
        // With no current user, buyItem must fail with its own payload "mine".
        MRGSUsers.instance().setCurrentUserId(null);
        billing.buyItem("crystals", null, "mine");
        BillingHuaweiTest.await("failed crystals " + MRGSBillingError.PurchasesAreUnavailableForUser);
        assertEquals("mine", BillingHuaweiTest.lastResult.getDeveloperPayload());
        MRGSUsers.instance().setCurrentUserId("user-sam");
        billing.restoreTransaction();
        BillingHuaweiTest.await("restored");
        // The restored purchase keeps the payload it was bought with, not the one from the failed
        // buyItem.
        assertEquals("own", BillingHuaweiTest.lastResult.getDeveloperPayload());
    }

    @Test
    public void testFailureModeRejectsPayment() throws Exception {
        // In this mode the payment is rejected even though purchases are allowed, and the failure
        // carries the Samsung error code itself.
        MRGSBilling billing = start("OPERATION_MODE_TEST_FAILURE");
        BillingHuaweiTest.await("products [crystals] invalid [nope]");
        IapHelper.allowPurchases(true);
        billing.buyItem("crystals");
        BillingHuaweiTest.await("failed crystals " + HelperDefine.IAP_ERROR_COMMON);
    }

    @Test
    public void withoutSamsungParamsStartSkipsTheStore() throws Exception {
        // Without "Samsung" params the store object still exists and names itself, but reports
        // billing unavailable and fails the product request with InnerError.
        MRGSBilling billing = start(null);
        assertEquals("samsung", billing.getBillingName());
        assertFalse(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
        BillingHuaweiTest.await("productsError " + MRGSBillingError.InnerError);
    }
}
