/*
 * Plugs billing into the service's module life cycle. init records that billing is enabled and
 * registers for "BankCheckReceipt" transfer results. It then reads the options to create the
 * billing instance and the SDK params to set up Samsung, and starts the store SDK whose name
 * matches the created instance. Activity start and stop are forwarded as onResume and onPause.
 * Receipt-check uploads come back through uploadFinished and uploadFailed, which pass the outcome
 * to the billing instance as requestSuccess or requestFail.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    private static final String TAG = "MRGSBilling";
    private MRGSSamsungSDK samsungBillingSdk = new MRGSSamsungSDK();

    @Override
    public boolean init(MRGService mrgService, Bundle optionsParams, Bundle sdkParams) {
        MRGSIntegrationCheck.getInstance().bankEnabled();

        mrgService.registerTransferManagerDelegate("BankCheckReceipt", this);
        mrgService.registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());

        // The non-short-circuit & makes updateSdkParams run even when updateOptions fails, and the
        // result is true only if both succeed.
        boolean result = updateOptions(optionsParams) & updateSdkParams(sdkParams);
        // With no "billing" option no store was created, so there is nothing to start.
        if (!MRGSBilling.isInstantiated()) {
            return result;
        }

        if (MRGSBilling.getInstance().getBillingName().equals("google")) {
            MRGSGoogleBillingV2.instance().init(MRGService.getAppContext());
        }
        // Samsung is started only when samsungBillingSdk.isEnable() holds after the params above
        // were applied, and it uses that SDK's operation mode.
        if (MRGSBilling.getInstance().getBillingName().equals("samsung") && samsungBillingSdk.isEnable()) {
            MRGSSamsungIAP.instance().init(MRGService.getAppContext(), samsungBillingSdk.getOperationMode());
        }
        if (MRGSBilling.getInstance().getBillingName().equals("huawei")) {
            MRGSHuaweiBilling.instance().init(MRGService.getAppContext());
        }
        return result;
    }

    @Override
    public String getName() {
        return "MRGSBillingModule";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getVersion() {
        return MRGSBillingVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSBillingVersion.FRAMEWORK_BUILD;
    }

    /**
     * Billing may be absent when the options created no instance, so each life cycle call checks
     * first.
     */
    @Override
    public void onStart(Activity activity) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.getInstance().onResume();
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.getInstance().onPause();
        }
    }

    @Override
    public void onAppStart(Activity activity) {

    }

    @Override
    public void onAppStop(Activity activity) {

    }

    /**
     * Creates the billing instance from the options. A true "useMyGamesBillingOnly" wins over
     * "billing": the instance is created with the name "unknown" and the second flag set to true.
     * Otherwise "billing" names the store. If that key is missing, or the options are null or
     * empty, the problem is recorded and logged, false is returned, and no instance is created.
     */
    boolean updateOptions(Bundle optionsParams) {
        MRGSLog.function();

        if (optionsParams != null && !optionsParams.isEmpty()) {
            if (optionsParams.getBoolean("useMyGamesBillingOnly", false)) {
                MRGSBilling.createInstance("unknown", true);
                return true;
            }

            if (!optionsParams.containsKey("billing")) {
                MRGSIntegrationCheck.getInstance().addProblems(TAG, "optionsParams does not contain a \"billing\" param");
                MRGSLog.error(TAG + "optionsParams does not contain a \"billing\" param");
                return false;
            }
            MRGSBilling.createInstance((String) optionsParams.get("billing"), false);
            return true;
        }

        MRGSIntegrationCheck.getInstance().addProblems(TAG, "optionsParams is null or empty");
        MRGSLog.error(TAG + "optionsParams is null or empty");

        return false;
    }

    boolean updateSdkParams(Bundle sdkParams) {
        MRGSLog.function();
        // The Samsung params sit in a sub-bundle keyed by the SDK's own name, and each of its keys
        // is copied in as a string.
        Bundle samsungParams = sdkParams.getBundle(samsungBillingSdk.getSdkName());
        if (samsungParams != null) {
            for (String key : samsungParams.keySet()) {
                samsungBillingSdk.setParam(key, samsungParams.getString(key));
            }
        }

        // Always returns true; a missing sub-bundle just leaves the Samsung SDK unchanged.
        return true;
    }

    @Override
    public void uploadFinished(String action, MRGSMap transferInfo) {
        MRGSLog.v("MRGSBillingModule uploadFinished");

        // The first argument is parsed as the JSON answer. An unparsable answer, or one without
        // "action", is dropped.
        MRGSMap serverAnswer = MRGSJson.mapWithString(action);
        MRGSMap requestParams = transferInfo;

        if (serverAnswer == null || serverAnswer.valueForKey("action") == null) {
            return;
        }

        if (MRGSBilling.isInstantiated()) {

            Object payStatOnly = requestParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");

            // Uploads sent only for payment statistics are not reported to billing.
            boolean isStatOnly = payStatOnly != null && (Boolean) payStatOnly;
            if (!isStatOnly) {
                Object errorTextObj = serverAnswer.valueForKey("errorText");
                Object sqObj = serverAnswer.valueForKey("sq");
                // An answer with neither errorText nor response fails the check as well.
                if (errorTextObj != null || serverAnswer.valueForKey("response") == null) {
                    String errorText = errorTextObj != null ? errorTextObj.toString() : "no response";
                    String reqSQ = sqObj != null ? sqObj.toString() : "";
                    // The server's error text gets the prefix "[SrvAns]", and the answer's sq is
                    // passed back, or an empty string if it is absent.
                    MRGSBilling.getInstance().requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, "[SrvAns]" + errorText, reqSQ, requestParams);
                } else {
                    final String reqSQ = sqObj != null ? sqObj.toString() : "";

                    MRGSBilling.getInstance().requestSuccess(serverAnswer.valueForKey("response").toString(), reqSQ, requestParams);
                }
            }

        } else {
            MRGSLog.v("MRGSBillingModule no billing instance");
        }
    }

    @Override
    public void uploadFailed(MRGSMap params, String errorText, MRGSMap transferInfo) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + errorText);
        // An empty answer comes with no params; the request's own map then serves. Unless its "GET"
        // is present, the failure is only logged and billing is not told.
        MRGSMap httpData = params != null ? (MRGSMap) params.valueForKey("params") : transferInfo;
        if (httpData == null) {
            return;
        }

        // The action named in the request's GET params labels the failure message.
        MRGSMap get = (MRGSMap) httpData.valueForKey("GET");
        if (get == null) {
            return;
        }

        String action = (String) get.valueForKey("action");
        String sentSku = (String) httpData.getFromPath("SENDING_PARAMS", "PRODUCT_SKU");

        if (MRGSBilling.isInstantiated()) {
            MRGSPayLog.log("uploadFailed", action + " - " + errorText);
            if (errorText != null) {
                // Reported as pending, not invalid, since the server was never reached. The sq is
                // the SKU sent with the receipt.
                MRGSBilling.getInstance().requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, "[NetProblem] " + action + " - " + errorText, sentSku, transferInfo);
            } else {
                // With no error text, the message ends in "unknown".
                MRGSBilling.getInstance().requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, "[NetProblem] " + action + " - unknown", sentSku, transferInfo);
            }
        }
    }
}
