/*
 * Hosts a web dialog shown in a Chrome Custom Tab and routes the redirect back to the controller
 * behind the dialog. onCreate picks a LoginController, ShareController or GameRequestController
 * from the dialog type in the launch extras, or from saved state after recreation, and opens the
 * tab only on a fresh start. The redirect arrives as a VIEW intent, through onNewIntent or the
 * creating intent, and goes to the controller's shouldOverrideUrlLoading. Pressing back, or coming
 * back from the tab, calls the controller's dismiss and finishes the activity.
 */
package ru.pelraro.mrgservice.facebook.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.internal.CustomTab;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class CustomTabMainActivity extends Activity implements WebViewInterface {

    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    public static final String EXTRA_URL = CustomTabMainActivity.class.getSimpleName() + ".extra_url";
    private WebViewController webViewController;
    private boolean shouldCloseCustomTab;

    /**
     * Callers' extras must carry DIALOG_TYPE_KEY, or createController falls back to a game
     * request.
     */
    public static Intent newIntent(Context context, Bundle params) {
        return new Intent(context, CustomTabMainActivity.class)
                .putExtra(CustomTabMainActivity.EXTRA_PARAMS, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // A recreated activity was behind the tab, so its first resume means the user came back.
        shouldCloseCustomTab = savedInstanceState != null;

        MRGSFacebook instance = MRGSFacebook.getInstance();
        if (instance == null) {
            MRGSLog.error("MRGSFacebook CustomTabMainActivity - facebook instance is null");
            // Without the singleton no controller can be built, so the activity closes before
            // webViewController is used.
            finish();
            return;
        }

        if (savedInstanceState != null) {
            webViewController = createController(instance, savedInstanceState);
        } else {
            Bundle extras = getIntent().getBundleExtra(EXTRA_PARAMS);
            if (extras == null) {
                MRGSLog.error("MRGSFacebook CustomTabMainActivity - extras is null");
                finish();
                return;
            }

            webViewController = createController(instance, extras);
            // The tab is opened only here; a recreated activity rebuilds its controller from saved
            // state and does not reopen it.
            new CustomTab(webViewController.getUrl()).openCustomTab(this);
        }

        // The creating intent is checked too, so a redirect that launches a fresh instance is
        // still delivered; a launch intent without ACTION_VIEW does nothing.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onNewIntent " + intent);
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String callbackUrl = intent.getDataString();
            MRGSLog.vp("MRGSFacebook CustomTabMainActivity tryHandleLogin " + callbackUrl);
            webViewController.shouldOverrideUrlLoading(callbackUrl);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity first; the controller then reports cancellation unless it
        // already handled a redirect.
        webViewController.dismiss();
    }

    private  WebViewController createController(MRGSFacebook facebook, Bundle params) {
        String dialogType = params.getString(FacebookConstants.DIALOG_TYPE_KEY);
        if (FacebookConstants.LOGIN_DIALOG.equals(dialogType)) {
            return new LoginController(facebook, this, "CHROME_CUSTOM_TAB", params);
        }

        if (FacebookConstants.SHARE_REQUEST_DIALOG.equals(dialogType)) {
            return new ShareController(facebook, this, params);
        }

        // Any other type, including a missing one, builds a game request dialog.
        return new GameRequestController(facebook, this, "CHROME_CUSTOM_TAB", params);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller writes its dialog type and parameters so that createController can
        // rebuild it after recreation.
        webViewController.saveStateToBundle(outState);
    }

    /**
     * The first resume follows opening the tab and is skipped, unless the activity was recreated; a
     * later resume means the user came back from the tab, so the dialog is closed and canceled
     * unless a redirect was already handled.
     */
    @Override
    protected void onResume() {
        super.onResume();

        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onResume " + shouldCloseCustomTab);
        if (shouldCloseCustomTab) {
            webViewController.dismiss();
            dismiss();
        }

        shouldCloseCustomTab = true;
    }

    @Override
    public void dismiss() {
        // A handled redirect finishes the activity through the controller, and the following
        // onResume calls dismiss again, so the check keeps finish from running twice.
        if (!isFinishing()) {
            finish();
        }
    }
}
