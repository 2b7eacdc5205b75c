/*
 * Tests the Huawei store, started with billing=huawei, through MRGSBilling.getInstance(). Every
 * setUp calls start, which starts one StandInServer if none exists and starts the service again,
 * then sets up a game activity, adds two Iap products, sets user-hw and loads products; tearDown
 * turns purchases off again. A buy makes the store start HuaweiBillingProxyActivity, and
 * payOnScreen finds that intent on the game activity, builds the proxy and answers its pay screen
 * as paid or closed. EventDelegate writes callbacks into events, and await waits for an event an
 * exact number of times.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ProductInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.huawei.HuaweiBillingProxyActivity;
import ru.pelraro.standin.StandInServer;

/** The Huawei store, started with billing=huawei; the pay screen runs through the proxy activity. */
@RunWith(RobolectricTestRunner.class)
public class BillingHuaweiTest {
    /**
     * Static so one server serves every test of the class; start creates it only when this is
     * null.
     */
    static StandInServer server;
    /**
     * A CopyOnWriteArrayList because callbacks can add while await reads it.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by EventDelegate on success and failure only; tests read the payload from it.
     */
    static volatile MRGSBillingEntities.MRGSBankPurchaseResult lastResult;

    private MRGSBilling billing;
    private Activity game;

    /** Starts the SDK against the stand-in server, one server per test class (each class runs in its own JVM). */
    static void start(String billing, Bundle sdkParams) throws Exception {
        // The server is reused, but the service is started again on every call.
        if (server == null) {
            server = new StandInServer("hwsam-app", "hwsam-secret").start();
        }
        Bundle options = new Bundle();
        options.putString("billing", billing);
        options.putString("server", server.baseUrl());
        MRGService.service(RuntimeEnvironment.getApplication(), "hwsam-app", "hwsam-secret", options, sdkParams);
    }

    @Before
    public void setUp() throws Exception {
        start("huawei", new Bundle());
        // The game activity is kept so payOnScreen can read the intents it started.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Iap.addProduct(new ProductInfo("gems", 0, "Gems", "A pile of gems", "0.99 USD", 990000, "USD"));
        Iap.addProduct(new ProductInfo("noads", 1, "No ads", "Removes ads", "2.99 USD", 2990000, "USD"));
        MRGSUsers.instance().setCurrentUserId("user-hw");
        billing = MRGSBilling.getInstance();
        // A new EventDelegate over the shared events list is set for each test.
        billing.setDelegateEx(new EventDelegate(events));
        events.clear();
        // nope is never added to Iap, so it is expected among the invalid items.
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(
                Pair.create("gems", "cons"), Pair.create("noads", "noncons"), Pair.create("nope", "cons"))));
        await("products [gems, noads] invalid [nope]");
        // Cleared so each test sees only its own events.
        events.clear();
    }

    @After
    public void tearDown() {
        // Purchases are turned off after each test so the next one starts without them.
        Iap.allowPurchases(false);
    }

    @Test
    public void loadsProducts() {
        assertTrue(billing instanceof MRGSHuaweiBilling);
        assertEquals("Gems", billing.getProductInfo("gems").getTitle());
    }

    @Test
    public void buysThroughProxyCheckedByServerAndConsumed() throws Exception {
        Iap.allowPurchases(true);
        billing.buyItem("gems", null, "hw-payload");
        // The purchase goes on only after the pay screen answers as paid.
        payOnScreen(true);
        await("success gems");
        JSONObject receipt = lastReceipt();
        assertEquals("huawei", receipt.optString("BILLING"));
        assertEquals("hw-payload", receipt.optString("DEVELOPER_PAYLOAD"));
        // The receipt carries the Huawei purchase data under HUAWEI_ITEM.
        assertEquals("gems", receipt.getJSONObject("HUAWEI_ITEM").optString("productId"));
        // Consumed: the same product can be bought again.
        billing.buyItem("gems");
        payOnScreen(true);
        // Two is expected because the first "success gems" is still in events.
        await("success gems", 2);
    }

    @Test
    public void userCancelsOnPayScreen() {
        Iap.allowPurchases(true);
        billing.buyItem("gems");
        // Closing the pay screen with no data ends the buy as cancelled.
        payOnScreen(false);
        await("cancelled gems");
    }

    @Test
    public void restoresOwnedNonConsumable() {
        Iap.allowPurchases(true);
        billing.buyItem("noads");
        payOnScreen(true);
        await("success noads");
        events.clear();
        billing.restoreTransaction();
        await("restored");
        assertEquals(Arrays.asList("success noads", "restored"), events);
        // The owned noads purchase is consumed with its token so it is no longer owned when the
        // test ends.
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(billing.getProductInfo("noads").getPurchaseToken());
        Iap.getIapClient(game).consumeOwnedPurchase(req);
    }

    @Test
    public void subscriptionChangeFailuresAndRestoresCarryTheirOwnPayload() {
        Iap.allowPurchases(true);
        billing.buyItem("noads", null, "own");
        payOnScreen(true);
        await("success noads");
        // Buying gems with noads as the item to change from is expected to fail with InnerError
        // and carry "change".
        billing.buyItem("gems", "noads", "change");
        await("failed gems " + MRGSBillingError.InnerError);
        assertEquals("change", lastResult.getDeveloperPayload());
        // With no current user the next buy fails with PurchasesAreUnavailableForUser and carries
        // "mine".
        MRGSUsers.instance().setCurrentUserId(null);
        billing.buyItem("noads", null, "mine");
        await("failed noads " + MRGSBillingError.PurchasesAreUnavailableForUser);
        assertEquals("mine", lastResult.getDeveloperPayload());
        MRGSUsers.instance().setCurrentUserId("user-hw");
        billing.restoreTransaction();
        await("restored");
        // The restored noads purchase carries "own", the payload of its original buy.
        assertEquals("own", lastResult.getDeveloperPayload());
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(billing.getProductInfo("noads").getPurchaseToken());
        Iap.getIapClient(game).consumeOwnedPurchase(req);
    }

    /** Opens the proxy the store started and answers its pay screen: paid, or closed with no data. */
    private void payOnScreen(boolean pay) {
        Intent proxyIntent = null;
        // Up to 200 rounds; it sleeps only when nothing was started and skips started intents for
        // other activities.
        for (int i = 0; i < 200 && proxyIntent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(game).getNextStartedActivity();
            if (started == null) {
                MRGSThreadUtil.sleepSilently(20);
            } else if (started.getComponent() != null && started.getComponent().getClassName().equals(HuaweiBillingProxyActivity.class.getName())) {
                proxyIntent = started;
            }
        }
        assertNotNull("proxy activity not started", proxyIntent);
        // The proxy is built from the intent the store started, so it gets that purchase's data.
        Activity proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxyIntent).setup().get();
        Intent payScreen = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // Paid returns the pay screen's own intent as data; closed returns RESULT_CANCELED with no
        // data.
        shadowOf(proxy).receiveResult(payScreen, pay ? Activity.RESULT_OK : Activity.RESULT_CANCELED, pay ? payScreen : null);
        // The proxy must finish once it has the result.
        assertTrue(proxy.isFinishing());
    }

    /** Writes each delegate call as a line, e.g. "success gems" or "failed gems -1". */
    static final class EventDelegate implements MRGSBillingDelegateEx {
        /**
         * The list the delegate writes to; the tests pass the shared events list.
         */
        private final List<String> events;

        EventDelegate(List<String> events) {
            this.events = events;
        }

        public void onReceiveProductsResponce(MRGSBillingEntities.MRGSBankProductsResponse r) {
            List<String> skus = new ArrayList<>();
            for (MRGSPurchaseItem item : r.getValidItems()) {
                skus.add(item.getSku());
            }
            // Sorted so the line does not depend on answer order, e.g. "products [gems, noads]
            // invalid [nope]".
            Collections.sort(skus);
            events.add("products " + skus + " invalid " + r.getInvalidItems());
        }

        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse r) {
            events.add("productsError " + r.getError().getErrorCode());
        }

        public void onReceiveSuccessfullPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) {
            lastResult = r;
            events.add("success " + r.getProductIdentifier());
        }

        public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) {
            lastResult = r;
            events.add("failed " + r.getProductIdentifier() + " " + r.getError().getErrorCode());
        }

        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) {
            events.add("pending " + r.getProductIdentifier());
        }

        public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) {
            events.add("cancelled " + r.getProductIdentifier());
        }

        public void onTransactionsRestoreCompleted() {
            events.add("restored");
        }
    }

    private static JSONObject lastReceipt() {
        // The last receipt the server got, which is the latest check sent.
        return server.receipts.received.get(server.receipts.received.size() - 1);
    }

    static void await(String event) {
        await(event, 1);
    }

    /** Runs the main looper until the event arrived count times (the transfer queue sends every 5 s). */
    static void await(String event, int count) {
        // At most 400 rounds with 50 ms sleeps; only exact matches of the event are counted.
        for (int i = 0; i < 400 && events.stream().filter(event::equals).count() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MRGSThreadUtil.sleepSilently(50);
        }
        // The count must equal the expected one, so an event reported too often fails as well.
        assertEquals("'" + event + "' in " + events, count, events.stream().filter(event::equals).count());
    }
}
