/*
 * Web view host contract: state saving, URL load filtering, dismissal and the current URL.
 */
package ru.pelraro.mrgservice.internal;

import android.os.Bundle;

public interface WebViewController {
    void saveStateToBundle(Bundle bundle);
    boolean shouldOverrideUrlLoading(String url);
    void dismiss();
    String getUrl();
}
