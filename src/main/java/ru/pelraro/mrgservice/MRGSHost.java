package ru.pelraro.mrgservice;

/**
 * Every server address the SDK uses, built from one base URL. The app's own calls sit under
 * "api/<appId>/", so the path after the app id names the action.
 */
public final class MRGSHost {

    public static final String DEFAULT_URL = "https://mrgs.my.games/";

    private final String baseUrl;

    /**
     * An empty value gives the real server; a missing trailing "/" is added.
     */
    public MRGSHost(String baseUrl) {
        String url = baseUrl == null || baseUrl.isEmpty() ? DEFAULT_URL : baseUrl;
        this.baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * The server without its scheme, with a trailing "/", e.g. "mrgs.my.games/".
     */
    public String getHost() {
        return baseUrl.substring(baseUrl.indexOf("://") + 3);
    }

    public String getGEO() {
        return baseUrl + "api/geo/";
    }

    public String getGDPR() {
        return baseUrl + "gdpr/statistics/";
    }

    public String authToken() {
        return baseUrl + "api/auth/token/";
    }

    public String config(String appId) {
        return app(appId) + "config/";
    }

    public String metrics(String appId) {
        return app(appId) + "event/metrics/add/";
    }

    /**
     * The endpoint is a path such as "/event/custom/profile/".
     */
    public String events(String appId, String endpoint) {
        return app(appId) + (endpoint.startsWith("/") ? endpoint.substring(1) : endpoint);
    }

    public String bankCheckReceipt(String appId) {
        return app(appId) + "BankCheckReceipt/";
    }

    public String products(String appId) {
        return app(appId) + "mygames/products/";
    }

    public String createEmail(String appId) {
        return app(appId) + "coppa/email/create/";
    }

    public String checkEmail(String appId) {
        return app(appId) + "coppa/email/check/";
    }

    private String app(String appId) {
        return baseUrl + "api/" + appId + "/";
    }
}
