/*
 * Checks the server's reply to a purchase check and, when the reply marks the purchase as new,
 * passes it on to MRGSAnalytics once. uploadFinished parses the answer and drops it when it is
 * invalid, has no action, carries errorText or is judged a repeat by isAlreadySent. It then reads
 * the SENDING_PARAMS map from the request params and tries the Google, Samsung and Huawei trackers
 * in that order, stopping at the first that accepts the data. Failed uploads are ignored.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

    @Override
    public void uploadFinished(String server_answer, MRGSMap params) {
        if (params == null) return;

        // Потенциально в ответе может быть любой json, но mapWithString вернёт null, если ответ не валиден
        MRGSMap answer = MRGSJson.mapWithString(server_answer);

        // я так понимаю, что если вдруг в ответе не будет такого, значит проверка не прошла
        if (answer == null || answer.valueForKey("action") == null) return;

        if (answer.valueForKey("errorText") != null) return;

        if (isAlreadySent(answer)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + answer);
            return;
        }

        MRGSLog.vp("MRGSAnalytics trackPurchase: " + answer);

        MRGSMap details = (MRGSMap) params.get("SENDING_PARAMS");
        if (details == null) return;

        if (trackGooglePurchase(details)) {
            return;
        }
        if (trackSamsungPurchase(details)) {
            return;
        }
        if (trackHuaweiPurchase(details)) {
            return;
        }

        // Reached only when no store's keys matched, so nothing is tracked.
        MRGSLog.error("MRGSAnalytics unknown params: " + details);
    }

    @Override
    public void uploadFailed(MRGSMap params, String server_answer, MRGSMap device_answer) {

    }

    /**
     * Decides whether tracking must be skipped. A missing or negative status counts as already
     * sent. With status 0 or more, the isFirstClientValidation flag wins when present, and true
     * means track. Without the flag only status 0 means track, so status 2 is skipped.
     */
    private boolean isAlreadySent(MRGSMap answer) {
        int status = (int) answer.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status >= 0) {
            if (answer.containsKey(J_FIRST_CLIENT_VALIDATION)) {
                boolean isFirstValidation = (boolean) answer.get(J_FIRST_CLIENT_VALIDATION, false);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstValidation);
                return !isFirstValidation;
            } else {
                return status != 0;
            }

        }
        return true;
    }

    /**
     * Takes the Google item, purchase data and signature strings, and returns false so the next
     * store is tried unless all three are non-empty.
     */
    private boolean trackGooglePurchase(MRGSMap details) {
        String skuDetails = (String) details.get("GOOGLE_ITEM");
        String purchaseData = (String) details.get("GOOGLE_DATA");
        String dataSignature = (String) details.get("GOOGLE_SIGNATURE");
        if (checkGooglePurchaseParams(skuDetails, purchaseData, dataSignature)) {
            MRGSAnalytics.getInstance().trackPurchase(skuDetails, purchaseData, dataSignature);
            return true;
        }
        return false;
    }

    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }

    /**
     * Claims the purchase only when a SAMSUNG_ITEM map is present. The Huawei method below follows
     * the same rule with HUAWEI_ITEM.
     */
    private boolean trackSamsungPurchase(MRGSMap details) {
        MRGSMap item = (MRGSMap) details.get("SAMSUNG_ITEM");
        if (item == null) {
            return false;
        }
        MRGSAnalytics.getInstance().trackSamsungPurchase(item);
        return true;
    }

    private boolean trackHuaweiPurchase(MRGSMap details) {
        MRGSMap item = (MRGSMap) details.get("HUAWEI_ITEM");
        if (item == null) {
            return false;
        }
        MRGSAnalytics.getInstance().trackHuaweiPurchase(item);
        return true;
    }
}
