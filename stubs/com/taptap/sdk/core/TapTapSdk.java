// Stand-in for the TapTap SDK's entry point: the sign-in service is not rebuilt here. init checks
// the options and answers each added TapInitCallback on the main looper, as the SDK does.
package com.taptap.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public final class TapTapSdk {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<TapInitCallback> CALLBACKS = new ArrayList<>();
    private static boolean sSilentForTest;
    private static int sFailCodeForTest;

    private TapTapSdk() {}

    public static void addInitCallback(TapInitCallback callback) { CALLBACKS.add(callback); }

    public static void init(Context context, TapTapSdkOptions options) {
        if (sSilentForTest) return;
        final int code;
        final String msg;
        if (sFailCodeForTest != 0) {
            code = sFailCodeForTest;
            msg = "init failed";
        } else if (isEmpty(options.clientId) || isEmpty(options.clientToken)) {
            code = 1001;
            msg = "client id or client token is empty";
        } else {
            code = 0;
            msg = "";
        }
        MAIN.post(() -> {
            for (TapInitCallback cb : new ArrayList<>(CALLBACKS)) {
                if (code == 0) cb.onInitSuccess(); else cb.onInitFail(code, msg);
            }
        });
    }

    /** Only a test calls this: later inits answer nothing (silent), or fail with failCode unless it is 0. */
    public static void answerForTest(boolean silent, int failCode) {
        sSilentForTest = silent;
        sFailCodeForTest = failCode;
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
