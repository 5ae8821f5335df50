// Stand-in for the TapTap SDK's init options: the sign-in service is not rebuilt here.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    final String clientId;
    final String clientToken;
    final int region;
    int screenOrientation;
    boolean enableLog;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setScreenOrientation(int screenOrientation) { this.screenOrientation = screenOrientation; }

    public void setEnableLog(boolean enableLog) { this.enableLog = enableLog; }
}
