/*
 * Holds the protocol version, framework version and build strings the authentication module
 * reports.
 */
package ru.pelraro.mrgservice;

@Deprecated
public class MRGSAuthenticationVersion {

    public static final String PROTOCOL_VERSION = "5.0";
    public static final String FRAMEWORK_VERSION = "4.18.1";
    public static final String FRAMEWORK_BUILD = "11339";
}
