// Stand-in for the VK Android SDK's login screen: signs the device's VK account in with the access
// rights VK.login asked for and returns the OAuth answer as the activity result (no UI). A user who
// backs out gives RESULT_CANCELED, which VK.onActivityResult reports as a VKAuthException.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public class VKAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VK.initialize(this);
        String scope = getIntent().getStringExtra(VK.EXTRA_SCOPE);
        Intent result = new Intent();
        for (Map.Entry<String, String> entry : VKApiServer.signIn(scope == null ? "" : scope).entrySet()) {
            result.putExtra(entry.getKey(), entry.getValue());
        }
        // The result is always RESULT_OK here: this stub never cancels, unlike the SDK's login
        // screen.
        setResult(RESULT_OK, result);
        finish();
    }
}
