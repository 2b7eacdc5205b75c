package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.BillingFacebookCloudTest.await;
import static ru.pelraro.mrgservice.BillingFacebookCloudTest.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mrgservice.mygames.MyGamesBillingActivity;
import ru.pelraro.standin.StandInServer;

/**
 * The MyGames web store, started with billing=my-games: products from the server, purchases on the
 * store's payment page in MyGamesBillingActivity, results through the broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingMyGamesTest {
    /**
     * Static, so one server and its catalogue serve every test in the class; products are added
     * only on the first setUp.
     */
    private static StandInServer server;

    private MRGSBilling billing;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new StandInServer("mg-app", "mg-secret").start();
            server.myGames.addProduct("gold", "Gold", "100 gold", "0.99", "USD");
            server.myGames.addProduct("silver", "Silver", "100 silver", "0.49", "USD");
        }
        Bundle options = new Bundle();
        options.putString("billing", "my-games");
        billing = start(server, options);
        // Every test starts with payments refused; the paid tests turn them on themselves.
        server.myGames.allowPayments(false);
        // buyItem's launch of the store screen is read back from this activity's shadow in
        // openStore.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSUsers.instance().setCurrentUserId("user-1");
        billing.setDelegateEx(BillingFacebookCloudTest.DELEGATE);
        // Cleared before the product request so the await matches this load only, then again below
        // so tests see only their own events.
        events.clear();
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(Pair.create("gold", "cons"), Pair.create("nope", "cons"))));
        await("products [gold] invalid [nope]");
        events.clear();
    }

    /** A new start of the game: a fresh service and MyGames store, listening in this test's app. */
    static MRGSBilling start(StandInServer server, Bundle options) throws Exception {
        // Clearing the MyGames singleton makes MRGService.service build a new store instead of
        // returning one left by an earlier test.
        Field instance = MRGSMyGamesBilling.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        options.putString("server", server.baseUrl());
        MRGService.service(RuntimeEnvironment.getApplication(), server.appId, "mg-secret", options, new Bundle());
        return MRGSBilling.getInstance();
    }

    @Test
    public void loadsProductsFromServer() {
        assertEquals("my-games", billing.getBillingName());
        assertEquals("Gold", billing.getProductInfo("gold").getTitle());
        assertEquals("cons", billing.getProductInfo("gold").getType());
    }

    @Test
    public void paidPageReportsSuccess() throws Exception {
        // Payments are allowed only for this test; setUp refuses them again before the next one.
        server.myGames.allowPayments(true);
        ActivityController<MyGamesBillingActivity> store = openStore("payload-1");
        payOnPage(store);
        // The store screen is closed as a user would close it after paying, before the result is
        // awaited.
        store.get().finish();
        store.pause().stop().destroy();
        await("success gold");
    }

    @Test
    public void unpaidPageReportsFailureWithItsReasonThenAFailureItsOwnPayload() throws Exception {
        // Payments are still refused from setUp, so the page returns a failure whose reason text
        // is checked below.
        ActivityController<MyGamesBillingActivity> store = openStore("declined");
        payOnPage(store);
        store.get().finish();
        store.pause().stop().destroy();
        await("failed gold " + MRGSBillingError.ValidationFailed_PurchaseIsInvalid);
        assertEquals("onPurchasesUpdated with debugMessage: Payment declined", BillingFacebookCloudTest.lastResult.getError().getErrorText());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSUsers.instance().setCurrentUserId(null);
        // No current user is set, so this purchase must fail without opening the store and report
        // its own payload "mine", not an earlier one.
        billing.buyItem("gold", "cons", "mine");
        await("failed gold " + MRGSBillingError.PurchasesAreUnavailableForUser);
        assertEquals("mine", BillingFacebookCloudTest.lastResult.getDeveloperPayload());
    }

    @Test
    public void recreatedStoreLoadsThePageAgain() throws Exception {
        ActivityController<MyGamesBillingActivity> store = openStore("");
        // recreate rebuilds the activity as on a configuration change; the new instance must load
        // the payment page for gold again.
        store.recreate();
        String url = shadowOf((WebView) store.get().findViewById(ru.pelraro.mrgservice.billing.R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url != null && url.startsWith(server.baseUrl() + "mygames/pay/") && url.contains("product=gold"));
    }

    @Test
    public void paymentForSkuTheStoreHasNotLoadedFailsWithTheSku() throws Exception {
        server.myGames.allowPayments(true);
        ActivityController<MyGamesBillingActivity> store = openStore("");
        // The game's process starts again while the store screen is open: a new store with no products loaded.
        Field instance = MRGSMyGamesBilling.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The new store needs the delegate too, or the failure event would never reach the events
        // list.
        MRGSMyGamesBilling.getInstance().setDelegateEx(BillingFacebookCloudTest.DELEGATE);
        payOnPage(store);
        store.get().finish();
        store.pause().stop().destroy();
        await("failed gold " + MRGSBillingError.InvalidProductIdentifier);
    }

    @Test
    public void closingStoreWithoutResultCancels() throws Exception {
        ActivityController<MyGamesBillingActivity> store = openStore("payload-3");
        // Leaving by navigating up, with no page result, must report a cancel that carries the
        // purchase's payload.
        store.get().onSupportNavigateUp();
        store.pause().stop().destroy();
        await("cancelled gold payload-3");
    }

    @Test
    public void invalidParamsPageFailsWithCode6() throws Exception {
        ActivityController<MyGamesBillingActivity> store = openStore("");
        // With gold gone, the server answers the page request with a 302 redirect instead of the
        // payment page.
        server.myGames.removeProduct("gold");
        try {
            HttpURLConnection page = page(store);
            assertEquals(302, page.getResponseCode());
            WebView webView = store.get().findViewById(ru.pelraro.mrgservice.billing.R.id.web_view);
            // The redirect target is handed to the WebView client, which must intercept it (return
            // true) rather than let the WebView load it.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
        } finally {
            // Restored in finally because the server and its catalogue are shared by later tests.
            server.myGames.addProduct("gold", "Gold", "100 gold", "0.99", "USD");
        }
        await("failed gold " + MRGSBillingError.ValidationIsPending_ServerUnreachable);
        // The store screen must close itself after reporting the failure.
        assertTrue(store.get().isFinishing());
    }

    /** Buys gold and opens the store screen the purchase started. */
    private ActivityController<MyGamesBillingActivity> openStore(String payload) {
        billing.buyItem("gold", "cons", payload);
        Intent intent = null;
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper so a launch
        // posted from another thread can run.
        for (int i = 0; i < 100 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(game).getNextStartedActivity();
            MRGSThreadUtil.sleepSilently(50);
        }
        assertEquals(MyGamesBillingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
    }

    /** The store's page as the WebView loads it (redirects are the WebView client's to handle). */
    private static HttpURLConnection page(ActivityController<MyGamesBillingActivity> store) throws Exception {
        WebView webView = store.get().findViewById(ru.pelraro.mrgservice.billing.R.id.web_view);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Not following redirects lets invalidParamsPageFailsWithCode6 see the 302 and its
        // Location header itself.
        page.setInstanceFollowRedirects(false);
        return page;
    }

    /** Plays the WebView: loads the signed page and hands its result to the page's bridge. */
    private static void payOnPage(ActivityController<MyGamesBillingActivity> store) throws Exception {
        HttpURLConnection page = page(store);
        assertEquals(200, page.getResponseCode());
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Keeps only the JSON inside the script tag with id "result"; (?s) lets the pattern span
        // newlines, and with no such tag the whole page is left in place.
        String json = html.replaceAll("(?s).*<script id=\"result\" type=\"application/json\">(.*?)</script>.*", "$1");
        WebView webView = store.get().findViewById(ru.pelraro.mrgservice.billing.R.id.web_view);
        // The bridge is the object the activity registered under the name "MRGSBilling"; its
        // callback is invoked by reflection because the method may not be public.
        Object bridge = shadowOf(webView).getJavascriptInterface("MRGSBilling");
        Method callback = bridge.getClass().getDeclaredMethod("mrgsMarketPaymentCallback", String.class);
        callback.setAccessible(true);
        callback.invoke(bridge, json);
    }
}
