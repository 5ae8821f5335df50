/*
 * Runs one rewarded-video request at a time on top of the GDT ad SDK and reports each outcome to a
 * single static Listener. init() starts the SDK once and records whether the start worked.
 * showRewarded() checks those flags, bumps a request number, builds a RewardVideoAD with a fresh
 * Cb and posts a load timeout on the main thread. Callbacks from the current request show the ad
 * once loaded and send reward, close, error or timeout into finish(). finish() keeps only the
 * first outcome, clears the busy flag and the timeout, then passes the result to settle(). All
 * state is static and shared by every call.
 */
package cn.tornerio.wanmu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * 广告模块：优量汇激励视频。
 *
 * 调 showRewarded() 触发一次广告；结果通过 Listener 回传。
 */
public final class WanmuAds {

    private static final String TAG = "WanmuAds";

    /** 优量汇（GDT）媒体 ID 与广告位 ID。 */
    public static final String MEDIA_ID = "YOUR_MEDIA_ID";
    public static final String POS_ID = "YOUR_POS_ID";

    /** 广告加载超时上限（毫秒），加载成功或开始播放后即撤销。 */
    private static final long LOAD_TIMEOUT_MS = 8000;

    /** 广告结果回调。 */
    public interface Listener {
        /** success=true 表示用户看完视频、获得奖励。 */
        void onAdResult(boolean success, String message);
    }

    private static Listener sListener;
    private static RewardVideoAD sAd;
    /**
     * True from showRewarded until finish; while it is set, settle drops results.
     */
    private static boolean sBusy;
    /**
     * Set once setup finishes without throwing, before the SDK's asynchronous start result
     * arrives.
     */
    private static boolean sInited;
    /** 优量汇 SDK 是否启动成功。 */
    private static boolean sStartOk;
    /** 启动失败的具体原因（非空时附在给用户的提示末尾）。 */
    private static String sStartErr = "";
    /** SDK 启动失败后置 true，此后不再发起广告请求。 */
    private static boolean sStartFailed;
    /** 本次广告是否已收口（成功/失败/超时三者只认第一个）。 */
    private static boolean sSettled;
    /** 本次广告请求的序号；旧请求的 Cb 迟到的回调按它认出并忽略。 */
    private static int sSeq;
    /** 加载超时任务，加载成功或开始播放后取消。 */
    private static Runnable sTimeout;
    /**
     * Maps null to empty so adFailMsg can call isEmpty and trim without null checks.
     */
    private static String safeMsg(String msg) { return msg == null ? "" : msg; }

    /**
     * Timeout tasks are posted here, so they run on the main thread whichever thread armed them.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private WanmuAds() {}

    public static boolean inited() { return sInited; }

    /** 初始化并启动 SDK；成功后重复调用直接返回。 */
    public static synchronized void init(Context context) {
        if (sInited) return;
        Context app = context.getApplicationContext();
        try {
            boolean debuggable = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // 隐私授权开关
            GlobalSetting.setAgreePrivacyStrategy(true);
            GlobalSetting.setAgreeReadDeviceId(true);
            GlobalSetting.setAgreeReadAndroidId(true);
            GlobalSetting.setEnableCollectAppInstallStatus(false);
            // The SDK is started asynchronously, so showRewarded may run before either start
            // callback has set the start flags.
            GDTAdSdk.initWithoutStart(app, MEDIA_ID);
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                @Override public void onStartSuccess() {
                    sStartOk = true;
                    sStartFailed = false;
                    sStartErr = "";
                    Log.i(TAG, "优量汇启动成功 · mediaId=" + MEDIA_ID);
                }
                @Override public void onStartFailed(Exception e) {
                    sStartOk = false;
                    sStartFailed = true;
                    // getMessage may be null; String.valueOf then yields the text "null".
                    sStartErr = e == null ? "未知错误" : String.valueOf(e.getMessage());
                    Log.w(TAG, "优量汇启动失败: " + sStartErr, e);
                }
            });
            // A later start failure is caught by the sStartFailed check in showRewarded, not by
            // this flag.
            sInited = true;
            if (debuggable) {
                Log.i(TAG, "优量汇已初始化 · mediaId=" + MEDIA_ID);
            }
        } catch (Throwable e) {
            // sInited stays false here, so init can be called again, and showRewarded reports "not
            // ready" with this reason appended.
            sStartErr = "广告 SDK 初始化失败：" + e.getMessage();
            Log.e(TAG, "优量汇初始化失败（不影响游戏其它部分）", e);
        }
    }

    public static void setListener(Listener listener) { sListener = listener; }

    private static void settle(boolean ok, String message) {
        // 有广告在处理中时不回传，结果由 finish() 收口
        if (sBusy) return;
        Listener l = sListener;
        if (l != null) {
            l.onAdResult(ok, message == null ? "" : message);
        }
    }

    /**
     * 把 SDK 的错误码与原始信息拼成给用户的提示；5004（无匹配广告）单独说明。
     */
    private static String adFailMsg(int code, String msg) {
        // Example: code 5004 with an empty msg gives tail "错误码 5004"; code 6000 with msg "x" gives
        // "6000 x".
        String tail = msg.isEmpty() ? ("错误码 " + code) : (code + " " + msg);
        if (code == 5004) {
            return "暂时没匹配到可播的广告（" + tail + "）· 这个时段没有填充，过一会儿再试";
        }
        return "广告没拉到（" + tail + "）";
    }

    private static void finish(boolean ok, String message) {
        // 以首次收口为准；之后一律忽略
        if (sSettled) return;
        sSettled = true;
        // Must be cleared before settle, which returns without delivering while sBusy is true.
        sBusy = false;
        clearTimeout();
        sAd = null;
        settle(ok, message);
    }

    /**
     * 触发一次激励视频广告。结果通过 Listener.onAdResult 回传。
     *
     * 前一次未收口期间 sBusy=true，这次调用直接回传失败。
     * 若 SDK 在 LOAD_TIMEOUT_MS 内既未加载成功也未报错，强制按失败收口。
     */
    public static void showRewarded(Activity activity) {
        if (!sInited) { settle(false, "广告还没准备好，稍后再试" + errSuffixStr()); return; }
        // SDK 已报启动失败就直接拦下来
        if (sStartFailed) { settle(false, "广告服务暂时不可用，过一会儿再试" + errSuffixStr()); return; }
        if (sBusy) { settle(false, "上一条还在处理中"); return; }
        // Flags are set before the load so that a synchronous callback sees an open request.
        sBusy = true;
        sSettled = false;
        // Cb captures sSeq when it is constructed, so this increment must come before new Cb().
        // Callbacks from older Cb objects then fail the seq check.
        sSeq++;

        try {
            sAd = new RewardVideoAD(activity, POS_ID, new Cb(), true);
            sAd.loadAD();
            // If loadAD throws, the catch finishes the request and no timeout is ever posted.
            armTimeout();
        } catch (Throwable e) {
            finish(false, "广告加载失败：" + e.getMessage());
        }
    }

    /** 启动失败时把 SDK 的具体原因附在用户文案末尾。 */
    private static String errSuffixStr() {
        // Example: " boom " gives "（boom）"; a null or blank value gives "".
        return sStartErr == null || sStartErr.trim().isEmpty()
                ? ""
                : "（" + sStartErr.trim() + "）";
    }

    private static void armTimeout() {
        // Cancels any pending timeout so only one is outstanding.
        clearTimeout();
        sTimeout = new Runnable() {
            @Override public void run() {
                sTimeout = null;
                // Guards a run that lost a race with finish.
                if (sSettled) return;
                finish(false, "广告加载超时，稍后再试");
            }
        };
        UI.postDelayed(sTimeout, LOAD_TIMEOUT_MS);
    }

    private static void clearTimeout() {
        if (sTimeout != null) {
            UI.removeCallbacks(sTimeout);
            sTimeout = null;
        }
    }

    /**
     * Turns SDK events for one request into outcomes: a load calls showAD; a reward or a completed
     * video settles as success; a close settles as failure; an error builds its text through
     * adFailMsg.
     */
    public static final class Cb implements RewardVideoADListener {
        /** 创建时的请求序号；不等于 sSeq 说明是已收口的旧请求，回调一律忽略。 */
        private final int seq = sSeq;
        @Override public void onADLoad() {
            if (seq != sSeq) return;
            clearTimeout();
            try {
                if (sAd != null) sAd.showAD();
            } catch (Throwable e) {
                finish(false, "广告播放失败：" + e.getMessage());
            }
        }
        /** 开始播放后撤掉加载超时。 */
        @Override public void onADShow() { if (seq == sSeq) clearTimeout(); }
        @Override public void onADClick() {}
        @Override public void onVideoCached() {}
        @Override public void onADExpose() {}
        @Override public void onReward(Map<String, Object> map) { if (seq == sSeq) finish(true, ""); }
        /**
         * Whichever of reward and close arrives first wins, because finish ignores later calls
         * once sSettled is set.
         */
        @Override public void onADClose() { if (seq == sSeq) finish(false, "视频没看完，再试一次吧"); }
        @Override public void onError(AdError error) {
            if (seq != sSeq) return;
            // A null error gives code -1 and an empty msg, producing "广告没拉到（错误码 -1）".
            int code = error == null ? -1 : error.getErrorCode();
            String msg = error == null ? "" : safeMsg(error.getErrorMsg()).trim();
            Log.w(TAG, "广告加载失败 code=" + code + " msg=" + msg);
            finish(false, adFailMsg(code, msg));
        }
        @Override public void onVideoComplete() { if (seq == sSeq) finish(true, ""); }

    }
}
