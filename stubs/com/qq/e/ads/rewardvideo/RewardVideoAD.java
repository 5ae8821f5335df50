// Stand-in for the ad SDK's rewarded video: the ad service is not rebuilt here. loadAD answers
// onADLoad; showAD plays no video and answers onADShow, onADExpose, onReward, onVideoComplete and
// onADClose in that order. Answers arrive on the main looper, as the SDK's do.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class RewardVideoAD {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean sSilentForTest;
    private final RewardVideoADListener listener;

    /**
     * context, posId and volumeOn are ignored here, unlike the SDK, which loads the ad set up for
     * posId.
     */
    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.listener = listener;
    }

    public void loadAD() {
        if (!sSilentForTest) MAIN.post(listener::onADLoad);
    }

    public void showAD() {
        MAIN.post(() -> {
            listener.onADShow();
            listener.onADExpose();
            listener.onReward(new HashMap<>());
            listener.onVideoComplete();
            listener.onADClose();
        });
    }

    /** Only a test calls this: later loads answer nothing. */
    public static void silenceForTest(boolean silent) { sSilentForTest = silent; }
}
