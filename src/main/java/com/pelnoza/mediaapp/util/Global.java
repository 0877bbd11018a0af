/*
 * App-wide constants: two fixed parameter values of "1" and the URLs for the store install,
 * permission and details pages, the media site, the tracker, the package list and the settings
 * API.
 */
package com.pelnoza.mediaapp.util;

public class Global {
	public static final String OFFER_TYPE = "1";
	public static final String XHR = "1";

	public static final String INSTALL_URL = "https://play.google.com/store/install";

	public static final String INSTALL_JUDGMENT = "https://play.google.com/store/getdevicepermissions";

	public static final String SMAPHONAVI_URL = "http://cp.media.example/snavi/";

    public static final String APP02_URL = "http://g.tracker.example/inst/app_02.php?_d=";


	/**
	 * A bare host name with no scheme or path, unlike the full URLs around it.
	 */
	public static final String GOOGLEPLAY_HOME = "play.google.com";

    public static final String PERMISSION_URL = "https://play.google.com/store/apps/details";

	public static final String OPEN_PACKAGE = "http://cp.media.example/snavi/af/packages.json";

    public static final String LOGIN_MODE = "http://inst.media.example/api/settings/1";

}
