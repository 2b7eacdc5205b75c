/*
 * Shows the MY.GAMES store payment page in a WebView and reports the purchase outcome to the app
 * as a broadcast limited to its own package. launchBilling packs the purchase parameters into a
 * bundle, which onCreate turns into the market URL. The page reports payments through a JavaScript
 * bridge that records the result. That result is broadcast from onDestroy when the activity
 * finishes, or at once when the page navigates to the invalid-parameters URL. The result state
 * survives activity recreation through the saved instance state.
 */
package ru.pelraro.mrgservice.mygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.R;

public final class MyGamesBillingActivity extends AppCompatActivity implements BillingWebViewClient.OnBillingWebListener {

    private static final String TAG = MyGamesBillingActivity.class.getSimpleName();

    /**
     * Key of the nested bundle that holds all purchase parameters, both in the launch intent and
     * in saved state.
     */
    static final String EXTRA_PRODUCT_DATA = "product.data";
    private static final String EXTRA_PURCHASE_DATA = "purchase_data";
    private static final String EXTRA_LAST_RESPONSE_CODE = "last_response_code";
    private static final String EXTRA_LAST_RESPONSE_MESSAGE = "last_response_message";

    static final String EXTRA_PRODUCT_ID = "product_id";
    static final String EXTRA_MARKET_URL = "market_url";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developer_payload";
    static final String EXTRA_MYGAMES_AUTH_TOKEN = "mygames_auth_token";
    static final String EXTRA_DEVICE_ID = "device_id";
    static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_LANGUAGE = "language";
    static final String EXTRA_APP_VERSION_NAME = "app_version_name";
    static final String EXTRA_APP_VERSION_CODE = "app_version_code";

    /**
     * Set once the page has reported code 0 or 5; it decides whether onDestroy sends that result
     * or code 1.
     */
    private boolean hasResult;
    /**
     * Prevents a second broadcast when both onInvalidParams and onDestroy run.
     */
    private boolean isResultSent;
    /**
     * -1 means no result yet; after recreation, hasResult is derived from this value.
     */
    private int lastResponseCode = -1;
    private String lastResponseMessage;

    private WebView webView;
    private Bundle extraData;
    private String purchaseData;

    /**
     * @param context  - context to start the billing screen from
     * @param purchase - purchase params
     */
    static void launchBilling(@NonNull Context context, @NonNull PurchaseParams purchase) {
        // The capacity of 11 matches the eleven parameters stored below.
        final Bundle data = new Bundle(11);
        data.putString(EXTRA_PRODUCT_ID, purchase.getProduct().getSku());
        data.putString(EXTRA_MARKET_URL, purchase.getProduct().getMarketLink());
        data.putString(EXTRA_APP_ID, purchase.getAppId());
        data.putString(EXTRA_USER_ID, purchase.getUserId());
        data.putString(EXTRA_DEVELOPER_PAYLOAD, purchase.getDeveloperPayload());
        data.putString(EXTRA_MYGAMES_AUTH_TOKEN, purchase.getMyGamesAuthToken());
        data.putString(EXTRA_DEVICE_ID, purchase.getDeviceId());
        data.putString(EXTRA_COUNTRY, purchase.getCountry());
        data.putString(EXTRA_LANGUAGE, purchase.getLanguage());
        data.putString(EXTRA_APP_VERSION_NAME, purchase.getAppVersionName());
        data.putString(EXTRA_APP_VERSION_CODE, purchase.getAppVersionCode());

        Intent intent = new Intent(context, MyGamesBillingActivity.class);
        // All parameters travel as one nested bundle under EXTRA_PRODUCT_DATA.
        intent.putExtra(EXTRA_PRODUCT_DATA, data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_activty_my_games_billing);
        webView = findViewById(R.id.web_view);
        setUpToolbar();
        setUpWebView();

        // On a fresh start the market page is loaded from the intent extras. After recreation the
        // result state is restored, and the page is loaded again while there is no result.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }
            extraData = intent.getBundleExtra(EXTRA_PRODUCT_DATA);
            if (extraData == null || extraData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }
            String url = BillingUtils.makeMarketLink(extraData);
            webView.loadUrl(url);
        } else {
            extraData = savedInstanceState.getBundle(EXTRA_PRODUCT_DATA);
            lastResponseCode = savedInstanceState.getInt(EXTRA_LAST_RESPONSE_CODE);
            purchaseData = savedInstanceState.getString(EXTRA_PURCHASE_DATA);
            lastResponseMessage = savedInstanceState.getString(EXTRA_LAST_RESPONSE_MESSAGE);
            // A restored code of 0 or 5 means a result exists, so the page is not reloaded and the
            // result waits for onDestroy.
            hasResult = lastResponseCode != -1;
            if (!hasResult) {
                webView.loadUrl(BillingUtils.makeMarketLink(extraData));
            }
        }
    }

    private void setUpToolbar() {
        setTitle("MY.GAMES Store");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
            actionBar.setHomeActionContentDescription(R.string.mrgs_close);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setUpWebView() {
        // Cookies, including third-party ones, are accepted for the payment pages.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        // setAcceptThirdPartyCookies is available only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new BillingWebViewClient(this));
        webView.setWebChromeClient(new BillingWebChromeClient());
        // The page calls BillingResultListener under the JavaScript name MRGSBilling, which works
        // only with JavaScript enabled below.
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    @Override
    protected synchronized void onSaveInstanceState(Bundle outState) {
        outState.putBundle(EXTRA_PRODUCT_DATA, extraData);
        outState.putInt(EXTRA_LAST_RESPONSE_CODE, lastResponseCode);
        outState.putString(EXTRA_LAST_RESPONSE_MESSAGE, lastResponseMessage);
        outState.putString(EXTRA_PURCHASE_DATA, purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The close button finishes the activity; onDestroy then broadcasts the stored result, or
        // code 1.
        finish();
        return true;
    }

    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();
        // A result is broadcast only when the activity is really finishing, not during a
        // configuration change, and at most once. With no result received, it reports code 1,
        // dialog closed. The activity's lock keeps the payment callback, which runs on the page's
        // thread, from changing the result while it is read.
        if (isFinishing()) {
            Intent intent = newIntentResult();
            if (!isResultSent) {
                isResultSent = true;
                if (hasResult) {
                    intent.putExtra("response_code", lastResponseCode);
                    intent.putExtra("response_message", lastResponseMessage);
                    intent.putExtra("inapp_purchase_data", purchaseData);
                } else {
                    intent.putExtra("response_code", 1);
                    intent.putExtra("response_message", "Billing dialog closed.");
                }
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onInvalidParams() {
        // isResultSent is set before finish, so the onDestroy that follows sends no second
        // broadcast.
        if (!isResultSent) {
            isResultSent = true;
            Intent intent = newIntentResult();
            intent.putExtra("response_code", 6);
            intent.putExtra("response_message", "Invalid web params.");
            sendBroadcast(intent);
            finish();
        }
    }

    private Intent newIntentResult() {
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent("ru.mrgservice.mygames.billing.PURCHASES_UPDATED");
        //noinspection ConstantConditions
        intent.setPackage(getApplicationContext().getPackageName());
        return intent;
    }

    /**
     * The WebView calls these methods from the page's JavaScript on a background thread, not the
     * main thread.
     */
    private class BillingResultListener {

        @SuppressWarnings({"UnusedDeclaration", "unused"})
        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String response) {
            MRGSLog.d("BillingResultListener#callback: " + response);
            // The response is parsed into a code, and only 0 and 5 are recorded. Any other code
            // leaves the state unchanged, so closing the page reports code 1.
            OperationResult result = BillingHelper.purchaseOperationResult(response);
            synchronized (MyGamesBillingActivity.this) {
                if (result.getResponseCode() == 0) {
                    hasResult = true;
                    lastResponseCode = 0;
                    // The purchase JSON combines the launch parameters with the raw page response.
                    purchaseData = BillingHelper.createPurchaseResultJson(extraData, response);
                } else if (result.getResponseCode() == 5 && lastResponseCode != 0) {
                    hasResult = true;
                    lastResponseCode = 5;
                    lastResponseMessage = result.getResponseMessage();
                    purchaseData = BillingHelper.createPurchaseResultJson(extraData, response);
                }
            }
        }
    }
}
