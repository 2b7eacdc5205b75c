/*
 * Tests Google Play billing through MRGSBilling.getInstance(). The first setUp starts a
 * StandInServer, starts the service with billing set to google, and sets up a GameActivity; every
 * setUp then resets BillingClient, adds coins, vip and vip_gold, sets user-1 and loads products,
 * so each test starts from the same catalog. DELEGATE writes every billing callback into events,
 * await pumps the main looper until an event appears, and lastReceipt reads what the server got.
 * Several tests stop the server and start a new one on the same port to check that a purchase
 * whose check failed is checked again and reported once.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.standin.StandInServer;

/** Google Play billing, started with billing=google, driven through MRGSBilling.getInstance(). */
@RunWith(RobolectricTestRunner.class)
public class BillingGoogleTest {
    /**
     * The same app id and secret are used for the first server and for each one restarted on the
     * same port.
     */
    private static final String APP_ID = "billing-app";
    private static final String APP_SECRET = "billing-secret";
    /**
     * Replaced when a test restarts the server, so lastReceipt and later tests read the server
     * that is running.
     */
    private static StandInServer server;
    /**
     * A CopyOnWriteArrayList because callbacks can add while await reads it; each entry is one
     * callback as text.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by success and failure callbacks only; tests read its developer payload.
     */
    private static volatile MRGSBankPurchaseResult lastResult;
    private static final MRGSBillingDelegateEx DELEGATE = new MRGSBillingDelegateEx() {
        public void onReceiveProductsResponce(MRGSBankProductsResponse r) {
            // skus sorts the valid items, so the line reads e.g. "products [coins, vip, vip_gold]
            // invalid [nope]" whatever the answer order.
            events.add("products " + skus(r.getValidItems()) + " invalid " + r.getInvalidItems());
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
            events.add("cancelled " + r.getProductIdentifier());
        }

        public void onTransactionsRestoreCompleted() {
            events.add("restored");
        }
    };

    private MRGSBilling billing;

    /** The game's screen; the service keeps the one from the first test's application. */
    public static class GameActivity extends Activity {
        /**
         * Keeps the last intent passed to startActivity so the promo code test can check it.
         */
        Intent started;

        @Override
        public void startActivity(Intent intent) {
            // super is not called, so nothing is launched; the intent is only recorded.
            started = intent;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Only the first test starts the server and the service; later tests reuse them.
        if (server == null) {
            server = new StandInServer(APP_ID, APP_SECRET).start();
            Bundle options = new Bundle();
            options.putString("billing", "google");
            options.putString("server", server.baseUrl());
            MRGService.service(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET, options, new Bundle());
            // A GameActivity is set up so MRGService.instance().getCurrentActivity() can be cast
            // to it in redeemsPromoCodeInPlay.
            Robolectric.buildActivity(GameActivity.class).setup();
        }
        // Reset before adding products so purchases and flags from an earlier test do not carry
        // over.
        BillingClient.reset();
        BillingClient.addProduct("coins", BillingClient.SkuType.INAPP, "Coins", 990000, "USD");
        BillingClient.addProduct("vip", BillingClient.SkuType.SUBS, "VIP", 4990000, "USD");
        BillingClient.addProduct("vip_gold", BillingClient.SkuType.SUBS, "VIP Gold", 9990000, "USD");
        MRGSUsers.instance().setCurrentUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegateEx(DELEGATE);
        // Cleared before the request so await matches only this load's answer.
        events.clear();
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(
                Pair.create("coins", "cons"), Pair.create("vip", "subs"), Pair.create("vip_gold", "subs"), Pair.create("nope", "cons"))));
        await("products [coins, vip, vip_gold] invalid [nope]");
        // Cleared again so each test sees only its own events.
        events.clear();
    }

    @Test
    public void loadsProductsAndMarksUnknownSkuInvalid() {
        assertEquals("google", billing.getBillingName());
        assertEquals("Coins", billing.getProductInfo("coins").getTitle());
    }

    @Test
    public void buysConsumableCheckedByServerAndConsumed() {
        // Without allowPurchases(true) a buy ends pending, as unpaidPurchaseIsPending shows.
        BillingClient.allowPurchases(true);
        // Counted before the buy so the last assertion proves the purchase added at least one
        // AppsFlyerLib event.
        int tracked = AppsFlyerLib.events.size();
        billing.buyItem("coins", null, "payload-1");
        await("success coins");
        assertEquals("coins", lastReceipt().optString("PRODUCT_SKU"));
        assertEquals("payload-1", lastReceipt().optString("DEVELOPER_PAYLOAD"));
        // The receipt carries the current user set in setUp.
        assertEquals("user-1", lastReceipt().optString("USER_ID"));
        assertTrue(AppsFlyerLib.events.size() > tracked);
    }

    @Test
    public void buysSubscriptionAcknowledged() {
        BillingClient.allowPurchases(true);
        billing.buyItem("vip");
        await("success vip");
        assertEquals("subs", lastReceipt().optString("PRODUCT_TYPE"));
    }

    @Test
    public void unpaidPurchaseIsPending() {
        // The same receipt count after the pending event shows an unpaid purchase is not sent to
        // the server.
        int receipts = server.receipts.received.size();
        billing.buyItem("coins");
        await("pending coins");
        assertEquals(receipts, server.receipts.received.size());
    }

    @Test
    public void userCancelsPurchase() {
        BillingClient.cancelNextPurchase();
        billing.buyItem("coins");
        await("cancelled coins");
    }

    @Test
    public void buyingWithoutUserFailsWithUnknownUserAndItsOwnPayload() {
        // This pending buy leaves the payload "earlier"; the failure that follows must carry
        // "mine".
        billing.buyItem("coins", null, "earlier");
        await("pending coins");
        MRGSUsers.instance().setCurrentUserId(null);
        billing.buyItem("coins", null, "mine");
        await("failed coins " + MRGSBillingError.PurchasesAreUnavailableForUser);
        assertEquals("mine", lastResult.getDeveloperPayload());
    }

    @Test
    public void serverRejectsHandMadeReceiptForItemNeverBoughtWithCode5() throws Exception {
        // Signed as the stand-in store signs (Base64 SHA-256 of the JSON), but the store never sold it.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"coins\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
        // The signature is computed over the exact json string, so it matches only while json
        // stays unchanged.
        Purchase forged = new Purchase(json, Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8))));
        // BillingResult's constructor is not public, so reflection makes an OK result, as result()
        // does.
        Constructor<BillingResult> ok = BillingResult.class.getDeclaredConstructor(int.class, String.class);
        ok.setAccessible(true);
        ((MRGSGoogleBillingV2) billing).onPurchasesUpdated(ok.newInstance(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(forged));
        // The store never sold this purchase, so the server rejects it as
        // ValidationFailed_PurchaseIsInvalid.
        await("failed coins " + MRGSBillingError.ValidationFailed_PurchaseIsInvalid);
        // The receipt still reached the server, with the orderId GPA.1 as TRANSACTION_ID.
        assertEquals("GPA.1", lastReceipt().optString("TRANSACTION_ID"));
    }

    @Test
    public void unreachableServerGivesCode6ThenCompletes() throws Exception {
        BillingClient.allowPurchases(true);
        // The port is kept so the new server listens at the same base URL the service was given.
        int port = server.port();
        server.stop();
        billing.buyItem("coins");
        // With the server down the check fails as ValidationIsPending_ServerUnreachable, yet the
        // purchase is kept.
        await("failed coins " + MRGSBillingError.ValidationIsPending_ServerUnreachable);
        server = new StandInServer(APP_ID, APP_SECRET, port).start();
        // No new buyItem: the same coins purchase is checked again once the server is back, then
        // succeeds.
        await("success coins");
    }

    @Test
    public void restoresOwnedSubscription() {
        BillingClient.allowPurchases(true);
        billing.buyItem("vip");
        await("success vip");
        // Cleared so only the restore's events are compared.
        events.clear();
        billing.restoreTransaction();
        await("restored");
        assertEquals(Arrays.asList("success vip", "restored"), events);
    }

    @Test
    public void changesSubscription() {
        BillingClient.allowPurchases(true);
        billing.buyItem("vip");
        await("success vip");
        // Changes from vip to vip_gold; the receipt must carry "upgrade".
        billing.changeItem("vip_gold", "vip", "subs", "upgrade");
        await("success vip_gold");
        assertEquals("upgrade", lastReceipt().optString("DEVELOPER_PAYLOAD"));
        events.clear();
        // buyItem with vip_gold as the item to change from moves back to vip.
        billing.buyItem("vip", "vip_gold", "downgrade");
        await("success vip");
        assertEquals("downgrade", lastResult.getDeveloperPayload());
        events.clear();
        billing.restoreTransaction();
        await("restored");
        // After both changes the restore reports vip alone.
        assertEquals(Arrays.asList("success vip", "restored"), events);
    }

    @Test
    public void redeemsPromoCodeInPlay() {
        // The code is put into a Play redeem URL and opened with ACTION_VIEW on the current
        // activity.
        billing.redeemPromoCode("PROMO1");
        Intent intent = ((GameActivity) MRGService.instance().getCurrentActivity()).started;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/redeem?code=PROMO1", intent.getDataString());
    }

    @Test
    public void eachPurchaseIsReportedOnceWithItsOwnItem() {
        BillingClient.allowPurchases(true);
        // Both buys are started before either is reported; each success must name its own item.
        billing.buyItem("vip");
        billing.buyItem("vip_gold");
        await("success vip");
        await("success vip_gold");
        // Another player on the device: both subscriptions are checked again.
        MRGSUsers.instance().setCurrentUserId("user-2");
        events.clear();
        billing.restoreTransaction();
        await("restored");
        // Each subscription is reported exactly once before "restored".
        assertEquals(Arrays.asList("success vip", "success vip_gold"), reportedBeforeRestored());
    }

    @Test
    public void purchaseGoneFromStoreFailsAndRestoreWaitsOnlyForItsOwn() throws Exception {
        BillingClient.allowPurchases(true);
        // The port is kept so the new server reuses the service's base URL.
        int port = server.port();
        server.stop();
        billing.buyItem("coins");
        // The coins check fails while the server is down and will be sent again.
        await("failed coins " + MRGSBillingError.ValidationIsPending_ServerUnreachable);
        // The paid coins purchase is no longer listed among in-app purchases when the resent check
        // passes, so the consume step finds none.
        BillingClient.addProduct("coins", BillingClient.SkuType.SUBS, "Coins", 990000, "USD");
        // When the check passes, coins is listed as a subscription, so the consume step fails.
        server = new StandInServer(APP_ID, APP_SECRET, port).start();
        // This failure code is BillingClient's ITEM_NOT_OWNED, not an MRGSBillingError code.
        await("failed coins " + BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
        // coins is an in-app product again, so the restore below finds it.
        BillingClient.addProduct("coins", BillingClient.SkuType.INAPP, "Coins", 990000, "USD");
        billing.buyItem("vip");
        await("success vip");
        MRGSUsers.instance().setCurrentUserId("user-2");
        events.clear();
        billing.restoreTransaction();
        // An unknown sku bought during the restore; the restore must not wait for it.
        billing.buyItem("nope");
        await("restored");
        // The test expects 3 for the unknown sku, and each owned purchase reported once.
        assertEquals(Arrays.asList("failed nope 3", "success coins", "success vip"), reportedBeforeRestored());
    }

    @Test
    public void unreachableCheckFailsTheCheckedSkuNotTheLastBought() throws Exception {
        BillingClient.allowPurchases(true);
        billing.buyItem("vip");
        await("success vip");
        billing.buyItem("coins");
        await("success coins");
        // A new user makes the restore check vip and coins again.
        MRGSUsers.instance().setCurrentUserId("user-2");
        int port = server.port();
        server.stop();
        billing.restoreTransaction();
        // The unreachable failure names vip, the purchase being checked, not coins, which was
        // bought last.
        await("failed vip " + MRGSBillingError.ValidationIsPending_ServerUnreachable);
        // coins must not get the failure that belongs to vip.
        assertFalse(events.contains("failed coins " + MRGSBillingError.ValidationIsPending_ServerUnreachable));
        events.clear();
        server = new StandInServer(APP_ID, APP_SECRET, port).start();
        // Once the server is back, vip is checked again and succeeds.
        await("success vip");
    }

    @Test
    public void emptyOrBlankAnswerFailsThePurchaseWhichIsCheckedAgain() throws Exception {
        // The plain HttpServer takes the same port, so the service sends its checks to it.
        int port = server.port();
        server.stop();
        // A one-element array lets the handler read an answer the test changes later.
        String[] answer = {""};
        HttpServer blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        blank.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body, which is how the empty answer is sent.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        blank.start();
        BillingClient.allowPurchases(true);
        billing.buyItem("coins");
        // An empty answer fails the purchase as ValidationIsPending_ServerUnreachable.
        await("failed coins " + MRGSBillingError.ValidationIsPending_ServerUnreachable);
        // A JSON answer with only action and sq is expected to fail vip as
        // ValidationFailed_PurchaseIsInvalid instead.
        answer[0] = "{\"action\":\"BankCheckReceipt\",\"sq\":\"vip\"}";
        billing.buyItem("vip");
        await("failed vip " + MRGSBillingError.ValidationFailed_PurchaseIsInvalid);
        blank.stop(0);
        server = new StandInServer(APP_ID, APP_SECRET, port).start();
        // With the real server back, a restore sends both purchases again and both succeed.
        billing.restoreTransaction();
        await("success coins");
        await("success vip");
    }

    @Test
    public void checkedPromoPurchaseIsNotSentAgainOnRestore() {
        // Marks the next purchase as a promo purchase in BillingClient.
        BillingClient.promoNextPurchase();
        BillingClient.allowPurchases(true);
        billing.buyItem("vip");
        await("success vip");
        int receipts = server.receipts.received.size();
        events.clear();
        billing.restoreTransaction();
        await("restored");
        assertEquals(Arrays.asList("success vip", "restored"), events);
        // After its check passed, the promo purchase is reported on restore without sending a new
        // receipt.
        assertEquals(receipts, server.receipts.received.size());
    }

    @Test
    public void cancelWithPurchaseListReachesOldDelegate() throws Exception {
        final List<String> failures = new ArrayList<>();
        // The Ex delegate is removed so the callback goes to the older MRGSBillingDelegate.
        billing.setDelegateEx(null);
        billing.setDelegate(new MRGSBillingDelegate() {
            public void loadProductsDidFinished(MRGSBilling b, ArrayList<MRGSPurchaseItem> items) {
            }

            public void purchaseComplete(MRGSBilling b, MRGSPurchaseItem item, String answer) {
            }

            public void purchaseFail(MRGSBilling b, MRGSPurchaseItem item, String errorText) {
                failures.add(item.getSku() + ": " + errorText);
            }

            public void purchaseIsPending(MRGSBilling b, MRGSPurchaseItem item) {
            }
        });
        Purchase purchase = new Purchase("{\"productId\":\"coins\",\"purchaseState\":4,\"purchaseToken\":\"t3\"}", "");
        ((MRGSGoogleBillingV2) billing).onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), Collections.singletonList(purchase));
        // One idle runs the callback posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The old delegate gets purchaseFail with the item and the text "User canceled purchase".
        assertEquals(List.of("coins: User canceled purchase"), failures);
    }

    private static BillingResult result(int code) throws Exception {
        // The constructor is not public, so reflection is needed to build a result with a given
        // code.
        Constructor<BillingResult> constructor = BillingResult.class.getDeclaredConstructor(int.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(code, "");
    }

    /** The events up to "restored", which must come once and last, sorted. */
    private static List<String> reportedBeforeRestored() {
        List<String> reported = new ArrayList<>(events);
        // "restored" must be the last event; remove returns it.
        assertEquals("restored", reported.remove(reported.size() - 1));
        // Sorted because the order of the other events is not fixed.
        Collections.sort(reported);
        return reported;
    }

    private static String skus(List<MRGSPurchaseItem> items) {
        List<String> skus = new ArrayList<>();
        for (MRGSPurchaseItem item : items) {
            skus.add(item.getSku());
        }
        Collections.sort(skus);
        return skus.toString();
    }

    private static org.json.JSONObject lastReceipt() {
        // The last receipt the server got, which is the latest check sent.
        return server.receipts.received.get(server.receipts.received.size() - 1);
    }

    /** Runs the main looper until the event arrives (bounded: the transfer queue sends every 5 s). */
    private static void await(String event) {
        // At most 400 rounds with 50 ms sleeps, about 20 seconds, before the assertion fails.
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MRGSThreadUtil.sleepSilently(50);
        }
        assertTrue("no '" + event + "' in " + events, events.contains(event));
    }
}
