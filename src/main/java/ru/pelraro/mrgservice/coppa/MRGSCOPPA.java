/*
 * Public entry point for the COPPA consent flow. It is a lazily created singleton whose concrete
 * type is always CoppaIml. Its abstract operations configure app credentials and text-file
 * parameters, decide whether the flow must be shown, show it, and send or check parental emails.
 * Show results arrive through the listener set on the instance, through a per-call callback, or
 * both. Email requests report through OnResponseCallback with either parsed data or an MRGSError.
 */
package ru.pelraro.mrgservice.coppa;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.coppa.internal.CoppaIml;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public abstract class MRGSCOPPA {
    protected static final String TAG = MRGSCOPPA.class.getSimpleName();
    private static volatile MRGSCOPPA instance;

    public static MRGSCOPPA getInstance() {
        MRGSCOPPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCOPPA.class) {
                // The second read under the lock stops two threads that both saw null from each
                // creating an instance. The field is volatile, so other threads see the published
                // object fully built.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CoppaIml();
                }
            }
        }
        return localInstance;
    }

    abstract public void setOnShowResultListener(OnShowResultListener listener);

    abstract public void setUp(String appId, String appSecret);

    abstract public MRGSCOPPAParameters getParameters();

    abstract public void showCoppaFlowIfNeed(Activity activity);

    abstract public void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback);

    public abstract void isUnderUk(Consumer<Boolean> consumer);

    @Deprecated
    public abstract void shouldShowCoppa(Consumer<Boolean> consumer);

    public abstract void shouldShowCoppa(Context context, Consumer<Boolean> consumer);

    public abstract void sendEmail(String email, OnResponseCallback<MRGSSendEmailResult> callback);

    public abstract void checkEmails(List<String> emails, OnResponseCallback<MRGSCheckEmailResult> callback);

    public interface OnResponseCallback<T> {
        void onSuccess(T response);

        void onFailure(MRGSError error);
    }

    public interface OnShowResultCallback {
        void onShowResult(MRGSCOPPAShowResult result, MRGSError error);
    }

    public interface OnShowResultListener {
        void onShowFinished(MRGSCOPPAShowResult result);
        void onShowFailed(MRGSError error);
    }
}
