// Stand-in for the host app's BuildConfig (not served by any registry): the fields the plug-in reads by reflection.
package com.britenia.sunday;

/** Host build settings; defaults from System properties {@code host.<field>}, set by the stand-in host before load. */
public class BuildConfig {
    public static int VERSION_CODE = Integer.getInteger("host.VERSION_CODE", 51800);
    public static String VERSION_NAME = System.getProperty("host.VERSION_NAME", "5.18.0");
    public static String BUILD_DATE_TIME = System.getProperty("host.BUILD_DATE_TIME", "");
    public static String FLAVOR_channel = System.getProperty("host.FLAVOR_channel", "");
    public static String spCode = System.getProperty("host.spCode", "");
    public static String FLAVOR_engine = System.getProperty("host.FLAVOR_engine", "webview");
    public static Boolean checkStorageOnLaunch = flag("checkStorageOnLaunch");
    public static Boolean checkNetworkOnLaunch = flag("checkNetworkOnLaunch");
    public static Boolean checkInstallThirdApp = flag("checkInstallThirdApp");
    public static Boolean daemonService = flag("daemonService");

    private static Boolean flag(String name) {
        return Boolean.valueOf(System.getProperty("host." + name, "true"));
    }
}
