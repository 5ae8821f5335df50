// Stand-in for the ad SDK's global settings: the ad service is not rebuilt here. It keeps the flags.
package com.qq.e.comm.managers.setting;

/**
 * Nothing reads these flags here, unlike the SDK, which limits what it collects by them.
 */
public final class GlobalSetting {
    private static boolean sAgreePrivacyStrategy;
    private static boolean sAgreeReadDeviceId;
    private static boolean sAgreeReadAndroidId;
    private static boolean sEnableCollectAppInstallStatus;

    private GlobalSetting() {}

    public static void setAgreePrivacyStrategy(boolean agree) { sAgreePrivacyStrategy = agree; }

    public static void setAgreeReadDeviceId(boolean agree) { sAgreeReadDeviceId = agree; }

    public static void setAgreeReadAndroidId(boolean agree) { sAgreeReadAndroidId = agree; }

    public static void setEnableCollectAppInstallStatus(boolean enable) { sEnableCollectAppInstallStatus = enable; }
}
