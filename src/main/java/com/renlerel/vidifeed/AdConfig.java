package com.renlerel.vidifeed;

/**
 * Ad unit and test device ids (placeholders).
 */
public class AdConfig {
    public static String admobNativeId = "ca-app-pub-0000000000000000/0000000000";
    public static String admobBannerId = "ca-app-pub-0000000000000000/0000000000";
    public static String admobTestDeviceId = "00000000000000000000000000000000";
    public static String facebookNativeId = "0000000000000000_0000000000000000";
    public static String facebookBannerId = "0000000000000000_0000000000000000";
    public static String facebookTestDeviceId = "00000000000000000000000000000000";
}
