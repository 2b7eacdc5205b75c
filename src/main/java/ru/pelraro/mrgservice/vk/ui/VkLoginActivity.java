/*
 * Runs a VK login in a short-lived activity and reports the outcome to a caller's login callback.
 * start packs the scopes and a result receiver into one intent extra. onCreate reads them back and
 * opens the VK login screen once. onActivityResult passes the result to VK through a proxy that
 * sends either auth info or an error through that receiver, then finishes. The receiver handles
 * results on the main looper and turns each one into credentials or an error for the callback.
 */
package ru.pelraro.mrgservice.vk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.exceptions.VKAuthException;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.MRGSVK;
import ru.pelraro.mrgservice.vk.data.Utility;

public class VkLoginActivity extends Activity {
    private static final String EXTRA_DATA = "data";
    private static final String RECEIVER_KEY = "RECEIVER_KEY";
    private static final String RECEIVER_RESULT_KEY = "RECEIVER_RESULT_KEY";
    private static final String SCOPES_KEY = "SCOPES_KEY";

    private ResultReceiver resultReceiver;

    /**
     * The callback travels inside the intent as a parcelled receiver, so the started activity
     * needs no static state to reach it; scopes are copied into an ArrayList because that is the
     * list type Bundle stores.
     */
    public static void start(final Activity activity, final List<String> scopes, final MRGSLoginCallback callback) {
        Bundle data = new Bundle(2);
        data.putStringArrayList(SCOPES_KEY, new ArrayList<>(scopes));
        data.putParcelable(RECEIVER_KEY, new LoginResultReceiver(callback));

        Intent intent = new Intent(activity, VkLoginActivity.class);
        intent.putExtra(EXTRA_DATA, data);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getBundleExtra(EXTRA_DATA);
        // Without the extra there is no receiver to answer, so the activity closes at once.
        if (data == null) {
            MRGSLog.d("MRGSVk extra data is null");
            finish();
            return;
        }

        // onActivityResult and the VK callback proxy both send through this field, so it is set
        // before login starts.
        resultReceiver = data.getParcelable(RECEIVER_KEY);
        List<String> scopes = data.getStringArrayList(SCOPES_KEY);
        // A recreated trampoline waits for the login screen it has already opened.
        if (savedInstanceState == null) {
            VK.login(this, Utility.toVkScopes(scopes));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The activity finishes whether or not VK handled the result; a result VK does not handle
        // ends the login flow as canceled, so the caller is always answered.
        final boolean resultHandled = VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallbackProxy(resultReceiver));
        // VK declines results it does not recognize; these are forwarded to the base class and
        // then reported to the caller as a user cancel.
        if (!resultHandled) {
            super.onActivityResult(requestCode, resultCode, data);
            Bundle result = new Bundle();
            result.putParcelable(RECEIVER_RESULT_KEY, new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled"));
            resultReceiver.send(Activity.RESULT_CANCELED, result);
        }
        finish();
    }

    private static class VKAuthCallbackProxy implements VKAuthCallback {
        private final ResultReceiver resultReceiver;

        VKAuthCallbackProxy(final ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        @Override
        public void onLogin(final VKAccessToken token) {
            // The token is stored before the caller is notified, so it is already saved when
            // onSuccess runs; MRGSVK drops it again if the user can not be fetched.
            MRGSVK.saveAccessToken(token);

            final MRGSAuthInfo info = Utility.toAuthInfo(token);

            Bundle result = new Bundle();
            result.putParcelable(RECEIVER_RESULT_KEY, info);
            resultReceiver.send(Activity.RESULT_OK, result);
        }

        @Override
        public void onLoginFailed(final VKAuthException e) {
            // The web view error code becomes the error code, and the VK auth error text is
            // preferred, with the exception message used when that text is null or empty.
            final int code = e.getWebViewError();
            String message = e.getAuthError();
            if (MRGSStringUtils.isEmpty(message)) {
                message = e.getMessage();
            }

            Bundle result = new Bundle();
            result.putParcelable(RECEIVER_RESULT_KEY, new MRGSError(code, message));
            resultReceiver.send(Activity.RESULT_CANCELED, result);
        }

    }

    private static class LoginResultReceiver extends ResultReceiver {

        private final MRGSLoginCallback callback;

        public LoginResultReceiver(final MRGSLoginCallback callback) {
            // Binding the handler to the main looper makes onReceiveResult, and so the callback,
            // run on the main thread whichever thread calls send.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            // Only OK and CANCELED are handled; any other result code is ignored, and with a null
            // callback both branches drop the result.
            if (resultCode == Activity.RESULT_OK) {
                final MRGSAuthInfo authInfo = resultData.getParcelable(RECEIVER_RESULT_KEY);
                if (callback != null) {
                    // Credentials are tagged with the VKontakte network and carry the auth info
                    // built from the token.
                    MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte);
                    credentials.setAuthInfo(authInfo);
                    callback.onSuccess(credentials);
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                final MRGSError error = resultData.getParcelable(RECEIVER_RESULT_KEY);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        }
    }
}
