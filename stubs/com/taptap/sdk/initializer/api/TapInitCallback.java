// Stand-in for the TapTap SDK's init callback: the sign-in service is not rebuilt here.
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String msg);
}
