package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;

/**
 * Hands a listener's two outcomes to a one-method callback: a result or an error, the other null.
 */
class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {
    /**
     * Exactly one argument of each call is null; the callback tells the outcomes apart by which
     * one is set.
     */
    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowFinished(MRGSCOPPAShowResult result) {
        callback.onShowResult(result, null);
    }

    @Override
    public void onShowFailed(MRGSError error) {
        callback.onShowResult(null, error);
    }
}
