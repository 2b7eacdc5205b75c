/*
 * Constants for the billing framework's version, build and protocol; the module reports
 * "version:build".
 */
package ru.pelraro.mrgservice;

@Deprecated
public class MRGSBillingVersion {
    public static final String FRAMEWORK_VERSION = "4.18.1";
    public static final String FRAMEWORK_BUILD = "11339";
    public static final String PROTOCOL_VERSION = "5.0";
}
