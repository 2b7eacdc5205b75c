/*
 * Concrete COPPA implementation that decides whether the consent flow is needed and, if so, opens
 * the dialog with the configured parameters. Decisions combine locally stored state (adult
 * acceptance, pending and accepted emails), agreement status from AgreementCenter and, as a last
 * step, the device country from CountryFetcher. Storage is created lazily from a Context on the
 * first show or on a Context-taking check; until then every decision answers false. Show outcomes
 * go through a ResultHandler that fans out to the registered listener and the per-call callback.
 * Email requests run on a background thread and report back on the UI thread.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAException;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAParameters;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;
import ru.pelraro.mrgservice.coppa.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.coppa.internal.api.Callback;
import ru.pelraro.mrgservice.coppa.internal.api.CoppaApi;
import ru.pelraro.mrgservice.coppa.internal.api.CoppaApiImpl;
import ru.pelraro.mrgservice.coppa.internal.ui.CoppaDialog;
import ru.pelraro.mrgservice.coppa.internal.ui.CoppaOptions;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.AgreementCenter;
import ru.pelraro.mrgservice.internal.CountryFetcher;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class CoppaIml extends MRGSCOPPA {
    /**
     * Codes that isUK matches; it returns true for "GB" and for "US".
     */
    private static final String[] countryCodes = {"GB", "US"};
    /**
     * Same value as MRGSCOPPAException.ERROR_CODE_NETWORK; used for every sendEmail and
     * checkEmails failure.
     */
    private static final int ERROR_NETWORK_REQUEST = 4;
    private final MRGSCOPPAParameters parameters = new MRGSCOPPAParameters();
    private final CoppaApi api;
    private MRGSCOPPA.OnShowResultListener listener;
    private String appId;
    private String appSecret;
    /**
     * Volatile so that a storage created under the lock in initStorageOnce is seen by
     * unsynchronized readers. It stays null until a Context has been supplied.
     */
    private volatile CoppaStorage storage;

    public CoppaIml() {
        // Both providers are given this instance rather than fixed strings, and the api is built
        // only once, here in the constructor.
        AppIdProvider appIdProvider = new AppIdProvider(this);
        AppSecretProvider secretProvider = new AppSecretProvider(this);
        api = new CoppaApiImpl(appIdProvider, secretProvider);
    }

    /**
     * Synchronized together with the null check so that concurrent first calls create a single
     * CoppaStorage. The app context is registered with MRGService only on that first call;
     * contexts passed later are ignored.
     */
    private synchronized void initStorageOnce(@NonNull Context context) {
        if (storage == null) {
            MRGService.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    @Nullable
    public CoppaStorage getEmailStorage() {
        return storage;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Override
    public void setUp(@NonNull String appId, @NonNull String appSecret) {
        // Nothing is validated here; null or empty values are rejected only later, when
        // showCoppaFlowIfNeed runs.
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void setOnShowResultListener(OnShowResultListener listener) {
        this.listener = listener;
    }

    @Nullable
    public String getAppSecret() {
        return appSecret;
    }

    @NonNull
    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Override
    public void showCoppaFlowIfNeed(@Nullable Activity activity) {
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(@Nullable final Activity activity, @Nullable OnShowResultCallback callback) {
        // The stored listener is captured now, so replacing it later does not affect a flow
        // already started. If neither a listener nor a callback is present, the outcome is only
        // logged.
        List<OnShowResultListener> listeners = new ArrayList<>();
        if (listener != null) {
            listeners.add(listener);
        }
        if (callback != null) {
            listeners.add(new OnShowResultListenerAdapter(callback));
        }

        // Created before any check so that even early failures reach listeners through the
        // main-thread handler rather than synchronously.
        final ResultHandler receiver = new ResultHandler(listeners);

        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(receiver, MRGSCOPPAException.activityNotFound());
            return;
        }

        // Uses the application context so the storage does not keep a reference to the activity.
        // After this call, the deprecated shouldShowCoppa overload also has storage to work with.
        initStorageOnce(activity.getApplicationContext());

        // Storage is initialized before this check, so a credential failure still leaves storage
        // ready for later calls.
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(receiver, MRGSCOPPAException.appIdNotSet());
            return;
        }

        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean shouldShow, MRGSCOPPAShowResult.Reason reason) {
                // Options are rebuilt from the current parameters on each show, so parameter edits
                // made before this point are picked up.
                if (shouldShow) {
                    CoppaOptions options = CoppaOptions.builder()
                            .setAppId(appId)
                            .setBirthdayFile(parameters.getBirthdayFile())
                            .setEmailFile(parameters.getEmailFile())
                            .setCheckFile(parameters.getCheckFile())
                            .setRestrictFile(parameters.getRestrictFile())
                            .setRestrictEnabled(parameters.isRestrictEnabled())
                            .build();
                    CoppaDialog.show(activity, options, receiver);
                } else {
                    // Not showing is reported as a successful result carrying the reason, for
                    // example USER_OVERAGED, not as an error.
                    ResultHandler.sendResult(receiver, reason);
                }
            }
        });
    }

    @Override
    public void isUnderUk(final Consumer<Boolean> consumer) {
        if (null == consumer) {
            return;
        }
        CountryFetcher.fetchCountry(new Consumer<Country>() {
            @Override
            public void accept(Country country) {
                // The null checks come first because isUK looks the code up in a TreeSet, whose
                // contains throws on null. A missing country or country code therefore yields
                // false.
                consumer.accept(country != null
                        && country.country != null
                        && isUK(country.country));
            }
        });
    }

    private boolean isUK(@Nullable String countryCode) {
        Log.d(TAG, "isUK: " + countryCode);
        // Example: "GB" and "US" give true, while "FR" gives false; "gb" also gives false because
        // the String match is case-sensitive.
        return new TreeSet<String>(Arrays.asList(countryCodes)).contains(countryCode);
    }

    @Override
    public void shouldShowCoppa(final Consumer<Boolean> consumer) {
        // Without a Context this overload never creates storage. Unless a show or the Context
        // overload ran earlier, it answers false.
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean shouldShow, MRGSCOPPAShowResult.Reason reason) {
                if (consumer != null) {
                    consumer.accept(shouldShow);
                }
            }
        });
    }

    @Override
    public void shouldShowCoppa(Context context, final Consumer<Boolean> consumer) {
        initStorageOnce(context);
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean shouldShow, MRGSCOPPAShowResult.Reason reason) {
                if (consumer != null) {
                    consumer.accept(shouldShow);
                }
            }
        });
    }

    /**
     * Checks run in a fixed order and the first match decides: missing storage, an accepted adult,
     * pending emails, an accepted email (shown only when the agreement has a new version), an
     * agreement accepted before, and finally the country lookup. For example, a user with an
     * accepted email and no new agreement version gets false with NO_AGREEMENT_UPDATES, even if
     * the country check would say true.
     */
    private void shouldShowCoppaInternal(final BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> consumer) {
        if (null == storage) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            consumer.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        if (storage.wasAcceptedAdultUser()) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            return;
        }
        // Pending emails take precedence over the agreement checks, so an unfinished email step is
        // shown again.
        if (storage.hasSavedPendingEmails()) {
            consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        AgreementCenter agreementCenter = AgreementCenter.getInstance();

        if (storage.hasAtLeastOneAcceptedEmail()) {
            if (agreementCenter.hasNewAgreementVersion()) {
                consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            } else {
                consumer.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
            }
            return;
        }

        if (agreementCenter.isAgreementAcceptedAtLeastOnce()) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
        } else {
            // Reached only for users with no stored emails and no agreement ever accepted; the
            // answer comes back through CountryFetcher's callback.
            isUnderUk(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isUK) {
                    // A country match shows the flow with reason UNKNOWN; otherwise the user is
                    // reported as OUTSIDE_SCOPE_COPPA.
                    consumer.accept(isUK, isUK ? MRGSCOPPAShowResult.Reason.UNKNOWN : MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA);
                }
            });
        }
    }

    @Override
    public void sendEmail(@NonNull final String email, final OnResponseCallback<MRGSSendEmailResult> callback) {
        // The request runs on a background thread and the callback, if any, is invoked on the UI
        // thread. With a null callback the response is dropped.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                sendEmailInternal(email, callback);
            }
        });
    }

    private void sendEmailInternal(String email, final OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(email, new Callback<JSONObject>() {
            @Override
            public void onSuccess(@NonNull final JSONObject result) {
                if (callback != null) {
                    // Parsed before posting, so only the finished object is handed to the UI
                    // thread.
                    final MRGSSendEmailResult data = MRGSSendEmailResult.from(result);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(data);
                        }
                    });
                }
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                if (callback != null) {
                    // Any exception becomes a network error carrying the exception's message,
                    // which may be null.
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void checkEmails(@NonNull final List<String> tokens, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        // Same threading as sendEmail: the api call runs in the background and the callback on the
        // UI thread.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                checkResultInternal(tokens, callback);
            }
        });
    }

    private void checkResultInternal(List<String> tokens, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(tokens, new Callback<JSONArray>() {
            @Override
            public void onSuccess(@NonNull JSONArray result) {
                if (callback != null) {
                    final MRGSCheckEmailResult data = MRGSCheckEmailResult.from(result);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(data);
                        }
                    });
                }
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                if (callback != null) {
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    @VisibleForTesting
    public void reset() {
        // Read into a local once so the null check and clear use the same reference. The storage
        // field itself stays set; only its contents are cleared.
        CoppaStorage eStorage = storage;
        if (eStorage != null) {
            eStorage.clear();
        }
    }

}
