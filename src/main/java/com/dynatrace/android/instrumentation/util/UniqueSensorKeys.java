/*
 * Holds string keys that name sensors, grouped into page activity, network, configuration,
 * location and session replay sensors. The class has only a private constructor and static final
 * fields, so callers read the constants and never create an instance. Every value in this file is
 * a different string, so a key from one group never equals a key from another. Any new key has to
 * keep that true.
 */
package com.dynatrace.android.instrumentation.util;

/**
 * static class containing unique sensor identifiers.
 */
public final class UniqueSensorKeys {


    /*##################### helpers  ####################*/

    /**
     * private constructor to prevent any instantiation as this class offers only constants.
     */
    private UniqueSensorKeys() {
        // no instance necessary
    }

    /*##################### Page Activity Detection Sensors ####################*/

    public static final String ON_REFRESH_LISTENER_SUPPORT_SENSOR_KEY = "OnRefreshListenerSupportSensor";
    public static final String ON_PAGE_CHANGE_LISTENER_SUPPORT_SENSOR_KEY = "OnPageChangeListenerSupportSensor";
    /**
     * Support and AndroidX listeners of the same kind get separate keys, ending in "SupportSensor"
     * or "AndroidXSensor", so the two families stay apart.
     */
    public static final String ON_REFRESH_LISTENER_ANDROID_X_SENSOR_KEY = "OnRefreshListenerAndroidXSensor";
    public static final String ON_PAGE_CHANGE_LISTENER_ANDROID_X_SENSOR_KEY = "OnPageChangeListenerAndroidXSensor";
    public static final String ON_OPTIONS_ITEM_SELECTED_SENSOR_KEY = "OnOptionsItemSelectedSensor";
    public static final String ON_MENU_ITEM_CLICK_LISTENER_SENSOR_KEY = "OnMenuItemClickListenerSensor";
    public static final String ON_ITEM_SELECTED_LISTENER_SENSOR_KEY = "OnItemSelectedListenerSensor";
    public static final String ON_ITEM_CLICK_LISTENER_SENSOR_KEY = "OnItemClickListenerSensor";
    public static final String ON_CLICK_LISTENER_SENSOR_KEY = "OnClickListenerSensor";

    /*##################### Network Activity Sensors ####################*/
    public static final String CALL_SENSOR_KEY = "OkHttpCallSensor";
    /**
     * The values for the three network keys here start with "OkHttp" while the constant names do
     * not, so search by the value when tracing a key.
     */
    public static final String CALLBACK_SENSOR_KEY = "OkHttpCallbackSensor";
    public static final String OK_HTTP_CLIENT_SENSOR_KEY = "OkHttpClientSensor";

    /**
     * This value differs from SESSION_REPLAY_APPLICATION_SENSOR_KEY only by that key's "SR"
     * prefix, which keeps the two application sensors distinct.
     */
    public static final String APPLICATION_SENSOR_KEY = "ApplicationSensor";

    public static final String COOKIE_MANAGER_SENSOR_KEY = "CookieManagerSensor";
    public static final String WEB_VIEW_SENSOR_KEY = "WebViewSensor";

    public static final String URL_CONNECTION_SENSOR_KEY = "UrlConnectionSensor";
    /**
     * "UrlSensor" and "UrlConnectionSensor" differ only by "Connection", so a rename of either
     * must keep them distinct.
     */
    public static final String URL_SENSOR_KEY = "UrlSensor";
    public static final String HTTP_URL_CONNECTION_SENSOR_KEY = "HttpUrlConnectionSensor";

    public static final String HTTP_REQUEST_BASE_SENSOR_KEY = "HttpRequestBaseSensor";
    public static final String HTTP_CLIENT_SENSOR_KEY = "HttpClientSensor";


    /*##################### Configuration Sensors ####################*/
    public static final String CONFIGURATION_FACTORY_SENSOR = "ConfigurationFactorySensor";
    /**
     * The configuration keys lack the "_KEY" suffix in their names, yet their values are plain
     * strings in the same form as the others.
     */
    public static final String CONFIGURATION_BUILDER_SENSOR = "ConfigurationBuilderSensor";
    public static final String CONFIGURATION_PRESET_SENSOR = "ConfigurationPresetSensor";

    /*##################### Miscellaneous ####################*/
    public static final String LOCATION_SENSOR = "LocationSensor";

    /*##################### Session Replay Sensors ####################*/

    public static final String SESSION_REPLAY_WEB_VIEW_SENSOR_KEY = "SRWebViewSensor";
    /**
     * The value reads "ListViewTableReload" while the constant name says only RELOAD_LIST_VIEW, so
     * search by the value.
     */
    public static final String SESSION_REPLAY_RELOAD_LIST_VIEW_SENSOR_KEY = "SRListViewTableReloadSensor";
    public static final String SESSION_REPLAY_RELOAD_RECYCLER_VIEW_SENSOR_KEY = "SRRecyclerViewTableReloadSensor";
    public static final String SESSION_REPLAY_APPLICATION_SENSOR_KEY = "SRApplicationSensor";
    public static final String SESSION_REPLAY_LIST_VIEW_SCROLL_SENSOR_KEY = "SRListViewScrollSensor";
    public static final String SESSION_REPLAY_RECYCLER_VIEW_SCROLL_SENSOR_KEY = "SRRecyclerViewScrollSensor";
    /**
     * The constant name shortens NestedScrollView to NESTED_SV, but the value spells it out in
     * full.
     */
    public static final String SESSION_REPLAY_NESTED_SV_SCROLL_SENSOR_KEY = "SRNestedScrollViewScrollSensor";
    public static final String SESSION_REPLAY_FRAGMENT_SENSOR_KEY = "SRFragmentSensor";
    public static final String SESSION_REPLAY_WINDOW_CALLBACK_SENSOR_KEY = "SRWindowCallbackSensor";

}
