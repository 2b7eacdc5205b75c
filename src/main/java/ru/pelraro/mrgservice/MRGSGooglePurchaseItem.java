/*
 * Wraps a Google Play SkuDetails as an MRGSPurchaseItem by copying its values into the inherited
 * fields in the constructor. Micro amounts and cycle counts are turned into strings along the way.
 * It also keeps the raw JSON and its parsed map, and reads a purchase token and a payload from
 * that map when present. Instances come only from fromGoogleDetails or fromJson.
 */
package ru.pelraro.mrgservice;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSGooglePurchaseItem extends MRGSPurchaseItem {
    private final SkuDetails skuDetails;
    private MRGSGooglePurchaseItem(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        rawPurchaseInfo = skuDetails.getOriginalJson();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        sku = skuDetails.getSku();
        originalPrice = skuDetails.getOriginalPrice();
        originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        price = skuDetails.getPrice();
        type = skuDetails.getType();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();

        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            this.purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }
        // The "developerPayload" value is itself JSON text. Its own "developerPayload" and
        // "userId" fields are read out, and if it does not parse, both stay unset.
        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            MRGSMap devpayload = MRGSJson.mapWithString((String) dictionary.valueForKey("developerPayload"));
            if (devpayload != null) {
                this.developerPayload = (String) devpayload.objectForKey("developerPayload");
                this.userId = (String) devpayload.objectForKey("userId");
            }
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * True only when price, period and micros are all non-empty. The micros string comes from
     * Long.toString, so in practice the answer depends on price and period.
     */
    public boolean hasIntroductoryPrice() {
        return !MRGSStringUtils.isEmpty(introductoryPrice) && !MRGSStringUtils.isEmpty(introductoryPeriod) && !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails skuDetails) {
        return new MRGSGooglePurchaseItem(skuDetails);
    }

    /**
     * Logs the error and returns null when the JSON cannot be parsed into SkuDetails.
     */
    static MRGSGooglePurchaseItem fromJson(String json) {
        try {
            return new MRGSGooglePurchaseItem(new SkuDetails(json));
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
        }
        return null;
    }
}
