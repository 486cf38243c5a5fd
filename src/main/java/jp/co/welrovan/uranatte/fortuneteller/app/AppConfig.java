/*
 * Holds four endpoint URLs that are read from string resources once, when the class is first
 * loaded. Loading it before AppState.init has stored the application makes AppUtils.getString
 * fail, so CustomApplication.onCreate must run first.
 */
package jp.co.welrovan.uranatte.fortuneteller.app;

import jp.co.welrovan.uranatte.fortuneteller.R;

public class AppConfig {
    public static final String urlApp = AppUtils.getString(R.string.url_app);
    public static final String urlBaseApi = AppUtils.getString(R.string.url_base_api);
    public static final String urlLogApp = AppUtils.getString(R.string.url_log_app);
    public static final String urlLogSetting = AppUtils.getString(R.string.url_log_setting);
}
