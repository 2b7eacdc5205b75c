package ru.pelraro.mrgservice.authentication;

/**
 * Социальная сеть, через которую выполнена авторизация. The int value is what MRGSAuthInfo writes
 * to a parcel; fromInt maps it back.
 */
public enum MRGSAuthenticationNetwork {
    /**
     * These values are written to parcels, so keep existing numbers stable.
     */
    Unknown(0),
    MRGSAuthenticationNetworkFacebook(1),
    MRGSAuthenticationNetworkVKontakte(2),
    MRGSAuthenticationNetworkAmazon(3),
    MRGSAuthenticationNetworkMyGames(4);

    private final int value;

    MRGSAuthenticationNetwork(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any value without a constant, e.g. 7 or -1, maps to Unknown, so this never throws.
     */
    public static MRGSAuthenticationNetwork fromInt(int value) {
        for (MRGSAuthenticationNetwork network : values()) {
            if (network.value == value) {
                return network;
            }
        }
        return Unknown;
    }
}
