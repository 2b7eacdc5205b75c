/*
 * Holds an outbound GDPR event as three maps: query params, form post params and request headers.
 * Subclasses set the action query param in their constructor, and the nested Builder fills the
 * maps. toJson and fromJson round-trip all three maps for storage. Events rebuilt from JSON are
 * plain Event instances, so the action param, not the Java type, identifies what they are.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

import java.util.Map;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;

public class Event {

    private static final String J_GET_PARAMS = "get_params";
    private static final String J_POST_PARAMS = "post_params";
    private static final String J_HEADER_PARAMS = "header_params";

    protected static final String GET_PARAM_ACTION = "action";
    protected static final String GET_PARAM_APP_ID = "appId";
    protected static final String GET_PARAM_APP_NAME = "appName";
    protected static final String GET_PARAM_APP_VERSION = "appVersion";
    protected static final String GET_PARAM_AGREEMENT_VERSION = "agreementVersion";
    protected static final String GET_PARAM_COUNTRY = "country";
    protected static final String GET_PARAM_DIALOG = "dialog";
    protected static final String GET_PARAM_HASH = "hash";
    protected static final String GET_PARAM_LANGUAGE = "language";
    protected static final String GET_PARAM_SEND_EMAIL = "sendEmail";
    protected static final String GET_PARAM_TIME = "time";

    protected static final String POST_PARAM_IDFA = "idfa";
    protected static final String POST_PARAM_OPEN_UDID = "openUDID";
    protected static final String POST_PARAM_OPEN_UDID_HUAWEI = "openUDIDHuawei";

    protected static final String HEADER_PARAM_USER_AGENT = "User-Agent";

    /**
     * The getters return these live maps, so callers such as the copy constructor in
     * AcceptedAgreementEvent change the event directly.
     */
    private final MRGSMap getParams = new MRGSMap();
    private final MRGSMap postParams = new MRGSMap();
    private final MRGSMap headerParams = new MRGSMap();

    /**
     * Used only by fromJson, which takes the action from the stored get params instead of setting
     * one.
     */
    private Event() {

    }

    protected Event(String action) {
        getParams.addObject(GET_PARAM_ACTION, action);
    }

    /**
     * JSON that cannot be parsed gives an event with empty maps instead of an error; getAction
     * then falls back to its default.
     */
    public static Event fromJson(String json) {
        final Event event = new Event();
        MRGSMap map = MRGSJson.mapWithString(json);
        if (map == null) {
            return event;
        }
        if (map.containsKey(J_GET_PARAMS)) {
            // Each section is optional, and a missing section leaves that map empty.
            event.getParams.putAll((Map) map.get(J_GET_PARAMS, new MRGSMap()));
        }
        if (map.containsKey(J_POST_PARAMS)) {
            event.postParams.putAll((Map) map.get(J_POST_PARAMS, new MRGSMap()));
        }
        if (map.containsKey(J_HEADER_PARAMS)) {
            event.headerParams.putAll((Map) map.get(J_HEADER_PARAMS, new MRGSMap()));
        }
        return event;
    }

    public String getAction() {
        return getParams.get(GET_PARAM_ACTION, "");
    }

    public MRGSMap getGetParams() {
        return getParams;
    }

    public MRGSMap getPostParams() {
        return postParams;
    }

    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    /**
     * Nests the three maps under fixed keys that fromJson reads back; renaming a key would leave
     * events already in storage unreadable.
     */
    public String toJson() {
        MRGSMap builder = new MRGSMap();
        builder.addObject(J_GET_PARAMS, getParams);
        builder.addObject(J_POST_PARAMS, postParams);
        builder.addObject(J_HEADER_PARAMS, headerParams);
        return builder.asJsonString();
    }

    @Override
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }

    /**
     * Wraps one event and writes into its maps directly. build returns that same instance, so a
     * builder must not be reused for a second event.
     */
    public static final class Builder {

        private final Event event;

        Builder(Event event) {
            this.event = event;
        }

        public Builder withAppId(String appId) {
            event.getParams.addObject(GET_PARAM_APP_ID, appId);
            return this;
        }

        public Builder withAppName(String appName) {
            event.getParams.addObject(GET_PARAM_APP_NAME, appName);
            return this;
        }

        public Builder withAppVersion(String appVersion) {
            event.getParams.addObject(GET_PARAM_APP_VERSION, appVersion);
            return this;
        }

        /**
         * Numeric params are stored as ints, while EventSender casts post and header values to
         * String, so int values work only in the get params.
         */
        public Builder withAgreementVersion(int agreementVersion) {
            event.getParams.addObject(GET_PARAM_AGREEMENT_VERSION, agreementVersion);
            return this;
        }

        public Builder withCounty(String country) {
            event.getParams.addObject(GET_PARAM_COUNTRY, country);
            return this;
        }

        public Builder withDialog(int dialog) {
            event.getParams.addObject(GET_PARAM_DIALOG, dialog);
            return this;
        }

        public Builder withHash(String hash) {
            event.getParams.addObject(GET_PARAM_HASH, hash);
            return this;
        }

        public Builder withLanguage(String language) {
            event.getParams.addObject(GET_PARAM_LANGUAGE, language);
            return this;
        }

        public Builder withSendEmail(int sendEmail) {
            event.getParams.addObject(GET_PARAM_SEND_EMAIL, sendEmail);
            return this;
        }

        public Builder withTime(int time) {
            event.getParams.addObject(GET_PARAM_TIME, time);
            return this;
        }

        /**
         * Post params carry device identifiers, which GDPREventManager attaches only inside the
         * open UDID callback.
         */
        public Builder withIdfa(String idfa) {
            event.postParams.addObject(POST_PARAM_IDFA, idfa);
            return this;
        }

        public Builder withOpenUdid(String openUdid) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID, openUdid);
            return this;
        }

        @Deprecated
        public Builder withOpenUdidHuawei(String openUdidHuawei) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID_HUAWEI, openUdidHuawei);
            return this;
        }

        /**
         * Stored in the header map, which EventSender sends as the HTTP User-Agent header.
         */
        public Builder withUserAgent(String userAgent) {
            event.headerParams.addObject(HEADER_PARAM_USER_AGENT, userAgent);
            return this;
        }

        public Event build() {
            return event;
        }
    }
}
