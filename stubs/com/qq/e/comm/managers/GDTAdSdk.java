// Stand-in for the ad SDK's entry point: the ad service is not rebuilt here. start succeeds after
// initWithoutStart was given a media id, else reports a start failure; the answer arrives on the
// main looper, as the SDK's does.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String sMediaId;
    private static String sStartFailureForTest;

    private GDTAdSdk() {}

    /**
     * The context is ignored here, unlike the SDK, which needs it; only the media id is kept for
     * start.
     */
    public static void initWithoutStart(Context context, String mediaId) { sMediaId = mediaId; }

    public static void start(OnStartListener listener) {
        String failure = sStartFailureForTest != null ? sStartFailureForTest
                : sMediaId == null || sMediaId.isEmpty() ? "initWithoutStart was given no media id" : null;
        MAIN.post(() -> {
            if (failure == null) listener.onStartSuccess();
            else listener.onStartFailed(new IllegalStateException(failure));
        });
    }

    /** Only a test calls this: later starts fail with this reason (null: start as usual). */
    public static void failStartForTest(String reason) { sStartFailureForTest = reason; }
}
