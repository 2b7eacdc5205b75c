package ru.pelraro.mrgservice.mygames.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.CustomTab;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.mygames.MyGamesLoginController;

/**
 * Hosts the MyGames Custom Tab login: opens the OAuth page in a tab and receives the
 * mygms-&lt;package&gt; redirect back through a VIEW intent. Same flow as the Facebook
 * CustomTabMainActivity, with a MyGames controller and no Facebook instance.
 */
public class CustomTabMainActivity extends Activity implements WebViewInterface {

    /**
     * Key of the Bundle that carries the login params; without it the activity logs an error and
     * finishes at once.
     */
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    private MyGamesLoginController controller;
    /**
     * False on a fresh start so the resume that follows opening the tab is skipped; every resume
     * sets it to true.
     */
    private boolean shouldCloseCustomTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // After recreation the controller is rebuilt from saved state and the tab is not reopened;
        // the activity was behind the tab, so its first resume means the user came back.
        if (savedInstanceState != null) {
            controller = new MyGamesLoginController(this, savedInstanceState);
            shouldCloseCustomTab = true;
        } else {
            Bundle extras = getIntent().getBundleExtra(EXTRA_PARAMS);
            if (extras == null) {
                MRGSLog.error("MRGSMyGames CustomTabMainActivity - extras is null");
                finish();
                return;
            }
            controller = new MyGamesLoginController(this, extras);
            // Opened only on a fresh start; the tab then covers this activity until the redirect
            // or the user comes back.
            new CustomTab(controller.getUrl()).openCustomTab(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);
        super.onNewIntent(intent);
        // Only a VIEW intent carries the redirect URL; other new intents are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            controller.shouldOverrideUrlLoading(intent.getDataString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller state saved here is what the recreation branch of onCreate rebuilds from.
        controller.saveStateToBundle(outState);
    }

    /**
     * The first resume follows opening the tab and is skipped (not after recreation); a later one
     * means the user came back without a redirect, which is reported as a cancel. After a handled
     * redirect the activity is already finishing and nothing more is reported.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (shouldCloseCustomTab && !isFinishing()) {
            controller.dismiss();
            dismiss();
        }
        // From here on, any resume that is not already finishing counts as the user leaving the
        // tab.
        shouldCloseCustomTab = true;
    }

    @Override
    public void dismiss() {
        // Guarded so that a second dismiss, from the controller and from onResume, does not call
        // finish again.
        if (!isFinishing()) {
            finish();
        }
    }
}
