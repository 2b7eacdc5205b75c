/*
 * Builds a plain holder of a country and a region from an MRGSMap, and prints both in toString.
 */
package ru.pelraro.mrgservice.data;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * DTO со страной и регионом
 */
public class Country {
    private static final String COUNTRY_KEY = "country";
    private static final String REGION_KEY = "region";

    public static Country fromMap(MRGSMap map) {
        Country country = new Country();

        // A missing key leaves its field null; a value under either key that is not a String
        // throws ClassCastException at the cast.
        country.country = (String)map.get(COUNTRY_KEY);
        country.region = (String)map.get(REGION_KEY);

        return country;
    }

    public String country;
    public String region;

    @Override
    public String toString() {
        return "Country{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }

}
