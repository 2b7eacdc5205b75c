/*
 * Parses JSON text into country and region strings, each read with MRGSJson.optString. Malformed
 * text makes the constructor throw JSONException.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGSGeoIpInfo {

    private static final String J_COUNTRY = "country";
    private static final String J_REGION  = "region";

    private final String country;
    private final String region;

    MRGSGeoIpInfo(String info) throws JSONException {
        final JSONObject json = new JSONObject(info);
        this.country = MRGSJson.optString(json, J_COUNTRY);
        this.region = MRGSJson.optString(json, J_REGION);
    }

    /**
     * Copies both fields; copy() uses this to return a new instance with the same values.
     */
    MRGSGeoIpInfo(MRGSGeoIpInfo info) {
        this.country = info.country;
        this.region = info.region;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    MRGSGeoIpInfo copy() {
        return new MRGSGeoIpInfo(this);
    }

    @Override
    public String toString() {
        return "MRGSGeoIpInfo{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
