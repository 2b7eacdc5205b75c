/*
 * Carries a COPPA show outcome as a Bundle and delivers it to a list of OnShowResultListener on
 * the main thread. The static send methods pack either a reason ordinal with RESULT_OK or a
 * parcelable MRGSError with RESULT_CANCELED. onReceiveResult unpacks the bundle by key and
 * notifies every listener in list order.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;

public class ResultHandler extends ResultReceiver {
    private static final String KEY_RESULT = "result";
    private static final String KEY_ERROR = "error";
    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(List<MRGSCOPPA.OnShowResultListener> listeners) {
        // Binding to the main looper makes onReceiveResult run on the main thread, whatever thread
        // calls send.
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    public static void sendResult(ResultReceiver receiver, MRGSCOPPAShowResult.Reason result) {
        if (receiver != null) {
            Bundle data = new Bundle();
            // The enum is sent by ordinal, so sender and receiver rely on the same Reason order.
            // For example, the third constant travels as 2 and is rebuilt with values()[2].
            data.putInt(KEY_RESULT, result.ordinal());
            receiver.send(Activity.RESULT_OK, data);
        }
    }

    public static void sendError(ResultReceiver receiver, MRGSError error) {
        if (receiver != null) {
            Bundle data = new Bundle();
            data.putParcelable(KEY_ERROR, error);
            receiver.send(Activity.RESULT_CANCELED, data);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The result code is not consulted: a bundle with the error key is treated as an error
        // regardless of code, and a null bundle is dropped without notifying anyone.
        if (resultData == null) {
            Log.e("COPPA", "onReceiveResult data is null");
            return;
        }
        if (resultData.containsKey(KEY_ERROR)) {
            MRGSError error = resultData.getParcelable(KEY_ERROR);
            notifyError(error);
            return;
        }

        // A bundle with neither key falls back to UNKNOWN.
        int result = resultData.getInt(KEY_RESULT, MRGSCOPPAShowResult.Reason.UNKNOWN.ordinal());
        notifyResult(MRGSCOPPAShowResult.Reason.values()[result]);
    }

    private void notifyError(MRGSError error) {
        Log.d("MRGSCOPPA", "NotifyError " + error);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFailed(error);
        }
    }

    private void notifyResult(MRGSCOPPAShowResult.Reason result) {
        Log.d("MRGSCOPPA", "NotifyResult " + result.description);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            // Each listener gets its own MRGSCOPPAShowResult instance.
            listener.onShowFinished(new MRGSCOPPAShowResult(result));
        }
    }
}
