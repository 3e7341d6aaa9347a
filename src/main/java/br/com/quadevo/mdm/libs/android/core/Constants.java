/*
 * Holds the fixed strings the SDK shares across classes: HTTPS endpoints of its backend services,
 * JSON key names, HTTP method names, configuration file names and XML element names. Nothing here
 * is computed, so each value is a plain string literal. In the code shown, LogHandler reads
 * GRAYLOG_ENDPOINT and POST_METHOD when it posts log records.
 */
package br.com.quadevo.mdm.libs.android.core;

public class Constants {

    // Endpoints
    public static final String CONFIG_ENDPOINT = "https://config.mobilesdk.example/";
    public static final String NOTIFICATION_TOKEN_ENDPOINT = "https://notification.mobilesdk.example/token";
    /**
     * Geo, device and app each have an init URL, paired with follow-up URLs for live, behavior or
     * installed-app data.
     */
    public static final String GEO_START_ENDPOINT = "https://geo.mobilesdk.example/init";
    public static final String GEO_LIVE_ENDPOINT = "https://geo.mobilesdk.example/live";
    public static final String GEO_BEHAVIOR_ENDPOINT = "https://geo.mobilesdk.example/behavior";
    public static final String DEVICE_START_ENDPOINT = "https://device.mobilesdk.example/init";
    public static final String DEVICE_BEHAVIOR_ENDPOINT = "https://device.mobilesdk.example/behavior";
    public static final String APP_START_ENDPOINT = "https://app.mobilesdk.example/init";
    public static final String APP_SYNC_ENDPOINT = "https://app.mobilesdk.example/installed";
    public static final String DATA_BEHAVIOR_ENDPOINT = "https://data.mobilesdk.example/behavior";
    public static final String START_ENDPOINT = "https://start.mobilesdk.example/init";
    /**
     * Report URLs group by path: inapp/multiple, single and text; then deliver, open and
     * interaction; then inbox/share, status and delete.
     */
    public static final String REPORT_MULTIPLE_ENDPOINT = "https://report.mobilesdk.example/inapp/multiple";
    public static final String REPORT_SINGLE_ENDPOINT = "https://report.mobilesdk.example/inapp/single";
    public static final String REPORT_TEXT_ENDPOINT = "https://report.mobilesdk.example/inapp/text";
    public static final String REPORT_DELIVER_ENDPOINT = "https://report.mobilesdk.example/deliver";
    public static final String REPORT_OPEN_ENDPOINT = "https://report.mobilesdk.example/open";
    public static final String REPORT_INTERACT_ENDPOINT = "https://report.mobilesdk.example/interaction";
    public static final String REPORT_SHARE_ENDPOINT = "https://report.mobilesdk.example/inbox/share";
    public static final String REPORT_STATUS_ENDPOINT = "https://report.mobilesdk.example/inbox/status";
    public static final String REPORT_DELETE_ENDPOINT = "https://report.mobilesdk.example/inbox/delete";
    /**
     * The target of LogHandler.send.
     */
    public static final String GRAYLOG_ENDPOINT = "https://graylog.mobilesdk.example/gelf";

    // Json Keys
    public static final String APP_ID_KEY = "apid";
    /**
     * These short strings are the field names for the app and user identifiers in JSON bodies.
     */
    public static final String USER_ID_KEY = "euid";

    // HTTP Methods
    public static final String POST_METHOD = "POST";
    /**
     * Together with POST_METHOD these are request-method names; LogHandler.send upper-cases POST
     * with the default locale before setting it on the connection.
     */
    public static final String PUT_METHOD = "PUT";
    public static final String DELETE_METHOD = "DELETE";

    // Files Names
    public static final String MDM_FILENAME = "MDMConfig.properties";
    public static final String SMART_KEY_FILENAME = "MDMAdServerConfig.xml";
    /**
     * This one is a full URL, unlike the file names around it.
     */
    public static final String AD_CLUSTERS_ENDPOINT = "https://ad.mobilesdk.example/clusters";
    public static final String HANDS_KEY_FILENAME = "hands.key";

    // XML Files
    // Main Config
    public static final String XML_SITE = "server";
    public static final String XML_PUBLISHER = "publisher";
    // AdClusters
    public static final String XML_SCREENS = "screens";
    /**
     * The element names come in plural and singular pairs, screens/screen and formats/format, with
     * value between them.
     */
    public static final String XML_SCREEN = "screen";
    public static final String XML_VALUE = "value";
    public static final String XML_FORMATS = "formats";
    public static final String XML_FORMAT = "format";
}
