/*
 * Tests Facebook cloud billing through MRGSBilling.getInstance(). The first setUp starts a
 * StandInServer, starts the service with billing set to facebook-cloud, and sets up an activity;
 * every setUp then resets the InAppPurchaseLibrary catalog, sets user-1 and loads three products,
 * so each test begins with the same catalog. One shared DELEGATE writes every billing callback as
 * a string into events, and tests wait for those strings with await, which pumps the main looper.
 * Receipts the server got are read back from server.receipts.received, and ownedPurchases asks the
 * library how many purchases are still unconsumed.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import org.json.JSONObject;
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

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.billing.internal.facebook.Product;
import ru.pelraro.standin.StandInServer;

/** Facebook cloud billing, started with billing=facebook-cloud, driven through MRGSBilling.getInstance(). */
@RunWith(RobolectricTestRunner.class)
public class BillingFacebookCloudTest {
    /**
     * Static so the server, and the service started against it, live across all tests of this
     * class; setUp starts both only when this is still null.
     */
    private static StandInServer server;
    /**
     * A CopyOnWriteArrayList because callbacks can add entries while await reads the list on the
     * test thread; each entry is one callback as text.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by the success and failure callbacks only; tests read it to check which developer
     * payload the last result carried.
     */
    static volatile MRGSBankPurchaseResult lastResult;
    /**
     * One delegate for all tests, set on the billing again in every setUp.
     */
    static final MRGSBillingDelegateEx DELEGATE = new MRGSBillingDelegateEx() {
        public void onReceiveProductsResponce(MRGSBankProductsResponse r) {
            // The skus are sorted so the line does not depend on answer order, e.g. "products
            // [coins, shield] invalid [nope]".
            List<String> skus = new ArrayList<>();
            for (MRGSPurchaseItem item : r.getValidItems()) {
                skus.add(item.getSku());
            }
            Collections.sort(skus);
            events.add("products " + skus + " invalid " + r.getInvalidItems());
        }

        public void onReceiveProductsError(MRGSBankProductsResponse r) {
            events.add("productsError " + r.getError().getErrorCode());
        }

        public void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult r) {
            lastResult = r;
            events.add("success " + r.getProductIdentifier());
        }

        public void onReceiveFailedPurchase(MRGSBankPurchaseResult r) {
            lastResult = r;
            events.add("failed " + r.getProductIdentifier() + " " + r.getError().getErrorCode());
        }

        public void onReceivePendingPurchase(MRGSBankPurchaseResult r) {
            events.add("pending " + r.getProductIdentifier());
        }

        public void onReceiveCancelledPurchase(MRGSBankPurchaseResult r) {
            // Unlike the other callbacks, a cancel also records the developer payload, so a test
            // can tell which buy was cancelled.
            events.add("cancelled " + r.getProductIdentifier() + " " + r.getDeveloperPayload());
        }

        public void onTransactionsRestoreCompleted() {
            events.add("restored");
        }
    };

    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        // Only the first test starts the server and the service; later tests reuse them.
        if (server == null) {
            server = new StandInServer("fb-app", "fb-secret").start();
            Bundle options = new Bundle();
            options.putString("billing", "facebook-cloud");
            options.putString("server", server.baseUrl());
            MRGService.service(RuntimeEnvironment.getApplication(), "fb-app", "fb-secret", options, new Bundle());
            Robolectric.buildActivity(Activity.class).setup();
        }
        // The library is reset before the two products are added, so purchases and products from a
        // previous test do not carry over.
        InAppPurchaseLibrary.reset();
        InAppPurchaseLibrary.addProduct("coins", "Coins", "100 coins", "0.99", "USD");
        InAppPurchaseLibrary.addProduct("shield", "Shield", "A shield", "4.99", "USD");
        MRGSUsers.instance().setCurrentUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegateEx(DELEGATE);
        // Cleared before the request so await matches only this load's answer.
        events.clear();
        // "nope" is not in the library's catalog, so it is expected among the invalid items.
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(
                Pair.create("coins", "cons"), Pair.create("shield", "noncons"), Pair.create("nope", "cons"))));
        await("products [coins, shield] invalid [nope]");
        // Cleared again so each test sees only the events it causes.
        events.clear();
    }

    @Test
    public void isAvailableWhenCloudDaemonIsReady() {
        List<Boolean> answers = new ArrayList<>();
        // Each answer the callback gives is collected; exactly one true is expected.
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), answers::add);
        assertEquals(List.of(true), answers);
        assertEquals("facebook-cloud", billing.getBillingName());
    }

    @Test
    public void loadsProductsFromCatalog() {
        assertEquals("Coins", billing.getProductInfo("coins").getTitle());
        assertEquals("noncons", billing.getProductInfo("shield").getType());
    }

    @Test
    public void buysCheckedByServerThenConsumed() throws Exception {
        // Without allowPurchases(true) a buy ends cancelled, as the unpaid test shows.
        InAppPurchaseLibrary.allowPurchases(true);
        billing.buyItem("coins", null, "payload-1");
        await("success coins");
        // The last receipt the server got is the one this buy sent.
        JSONObject receipt = server.receipts.received.get(server.receipts.received.size() - 1);
        assertEquals("facebook-cloud", receipt.optString("BILLING"));
        assertEquals("payload-1", receipt.optString("DEVELOPER_PAYLOAD"));
        // No owned purchases left shows coins was consumed after the server accepted it.
        assertEquals(0, ownedPurchases());
    }

    @Test
    public void unpaidPurchaseIsCancelledWithItsPayload() {
        billing.buyItem("coins", null, "payload-2");
        await("cancelled coins payload-2");
    }

    @Test
    public void subscriptionChangeAndEarlyFailuresFailWithTheirOwnPayload() {
        // This cancelled buy leaves an earlier payload; the failures after it must report their
        // own payloads instead.
        billing.buyItem("coins", null, "earlier");
        await("cancelled coins earlier");
        // Buying coins with shield as the item to change from is expected to fail with InnerError
        // and carry "change".
        billing.buyItem("coins", "shield", "change");
        await("failed coins " + MRGSBillingError.InnerError);
        assertEquals("change", lastResult.getDeveloperPayload());
        // With no current user, the next buy is expected to fail with
        // PurchasesAreUnavailableForUser.
        MRGSUsers.instance().setCurrentUserId(null);
        billing.buyItem("shield", null, "mine");
        await("failed shield " + MRGSBillingError.PurchasesAreUnavailableForUser);
        assertEquals("mine", lastResult.getDeveloperPayload());
    }

    @Test
    public void serverRejectsForgedReceiptWithCode5() throws Exception {
        // A hand-built purchase for coins that the library never sold, passed straight to
        // onPurchasesUpdated so it reaches the server check without a real purchase.
        JSONObject forged = new JSONObject().put("productID", "coins").put("paymentID", "fbpay-forged")
                .put("purchaseToken", "t1").put("signedRequest", "c2ln.eyJwcm9kdWN0SUQiOiJjb2lucyJ9")
                .put("purchasePrice", new JSONObject().put("amount", "0.99").put("currency", "USD"));
        ((MRGSFacebookCloudBilling) billing).onPurchasesUpdated((Product) billing.getProductInfo("coins"), new GraphResponse(forged, null, null));
        // The server refuses the receipt, so the purchase fails as
        // ValidationFailed_PurchaseIsInvalid.
        await("failed coins " + MRGSBillingError.ValidationFailed_PurchaseIsInvalid);
    }

    @Test
    public void restoresUnconsumedPurchase() throws Exception {
        InAppPurchaseLibrary.allowPurchases(true);
        // Bought directly in the library, not through MRGSBilling, so only restoreTransaction can
        // find it.
        InAppPurchaseLibrary.purchase(RuntimeEnvironment.getApplication(), new JSONObject().put("productID", "shield"), response -> { });
        billing.restoreTransaction();
        await("restored");
        // The restore reports the shield purchase once, and "restored" comes after it.
        assertEquals(Arrays.asList("success shield", "restored"), events);
        assertEquals(0, ownedPurchases());
    }

    @Test
    public void restoreReportsEachOwnPurchaseOnceThenRestored() throws Exception {
        InAppPurchaseLibrary.allowPurchases(true);
        InAppPurchaseLibrary.purchase(RuntimeEnvironment.getApplication(), new JSONObject().put("productID", "coins"), response -> { });
        InAppPurchaseLibrary.purchase(RuntimeEnvironment.getApplication(), new JSONObject().put("productID", "shield"), response -> { });
        billing.restoreTransaction();
        // An unknown sku bought during the restore; its failure must not end the restore early.
        billing.buyItem("nope");
        await("restored");
        List<String> reported = new ArrayList<>(events);
        // "restored" has to be the last event; remove returns it.
        assertEquals("restored", reported.remove(reported.size() - 1));
        // Sorted because the order of the other events is not fixed.
        Collections.sort(reported);
        assertEquals(Arrays.asList("failed nope 3", "success coins", "success shield"), reported);
        assertEquals(0, ownedPurchases());
    }

    @Test
    public void myGamesStoreWorksBesideChosenStore() {
        // Adds the product to the server's MyGames catalog, which this store loads from.
        server.myGames.addProduct("crystals", "Crystals", "50 crystals", "1.99", "USD");
        MRGSMyGamesBilling myGames = MRGSMyGamesBilling.getInstance();
        myGames.setDelegateEx(DELEGATE);
        myGames.getProductsInfoWithTypes(new ArrayList<>(Collections.singletonList(Pair.create("crystals", "cons"))));
        await("products [crystals] invalid []");
        // Using the MyGames store does not replace the chosen store returned by
        // MRGSBilling.getInstance().
        assertSame(billing, MRGSBilling.getInstance());
    }

    private static int ownedPurchases() {
        // An array so the lambda can write to it; -1 stays if the callback has not run by the time
        // getPurchases returns.
        final int[] count = {-1};
        InAppPurchaseLibrary.getPurchases(RuntimeEnvironment.getApplication(), null, r -> count[0] = r.getJSONArray().length());
        return count[0];
    }

    /** Runs the main looper until the event arrives (bounded: the transfer queue sends every 5 s). */
    static void await(String event) {
        // At most 400 rounds with 50 ms sleeps, about 20 seconds, before the assertion fails.
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MRGSThreadUtil.sleepSilently(50);
        }
        assertTrue("no '" + event + "' in " + events, events.contains(event));
    }
}
