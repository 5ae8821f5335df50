// Stand-in for the TapTap SDK's init options: the sign-in service is not rebuilt here.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    final String clientId;
    final String clientToken;

    /**
     * The region is ignored here, unlike the SDK, which uses it.
     */
    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }

    /** No TapTap window is shown here. */
    public void setScreenOrientation(int screenOrientation) {}

    /** The stand-in writes no log of its own. */
    public void setEnableLog(boolean enableLog) {}
}
