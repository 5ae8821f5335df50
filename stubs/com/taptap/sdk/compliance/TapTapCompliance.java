// Stand-in for TapTap compliance, the real-name and play-time check: it is not rebuilt here and
// never approves by itself. startup answers the registered callback on the main looper with 9002
// (real-name not done); only a test's own call may set another code, or no answer.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class TapTapCompliance {
    private static final int REAL_NAME_NOT_DONE = 9002;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static TapTapComplianceCallback sCallback;
    private static Integer sAnswer = REAL_NAME_NOT_DONE;

    private TapTapCompliance() {}

    public static void registerComplianceCallback(TapTapComplianceCallback callback) { sCallback = callback; }

    /** There is no compliance window here to show the button in. */
    public static void setShowSwitchAccount(boolean show) {}

    /**
     * The openId is ignored here, so every player gets the same code, while TapTap checks that
     * player's own record.
     */
    public static void startup(Activity activity, String openId) {
        Integer code = sAnswer;
        TapTapComplianceCallback cb = sCallback;
        if (code == null || cb == null) return;
        MAIN.post(() -> cb.onComplianceResult(code, Collections.emptyMap()));
    }

    /** Nothing runs here that would need ending. */
    public static void exit() {}

    /** Unknown: no play time is counted here. */
    public static int getRemainingTime() { return -1; }

    /** Unknown: no real-name record is read here. */
    public static int getAgeRange() { return -1; }

    /** Only a test calls this: the code later startups answer with, or null for no answer. */
    public static void answerForTest(Integer code) { sAnswer = code; }
}
