/*
 * Gates the analytics, TapTap and ad SDK starts behind a consent version kept in private shared
 * preferences. A page reports consent through grantConsent, which stores the version and starts
 * the SDKs. On a later process start, onCreate finds the stored version and starts them itself.
 * Both paths go through startSdks, whose body runs at most once per process.
 */
package cn.tornerio.wanmu;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.commonsdk.UMConfigure;

/**
 * 记下用户的隐私同意；同意之后才启动统计、TapTap 和广告三个 SDK。
 */
public class WanmuApp extends Application {

    /** 友盟 AppKey 与渠道。 */
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String UMENG_CHANNEL = "YOUR_CHANNEL";

    private static final String PREFS = "wanmu_app";
    private static final String KEY_CONSENT = "consent";

    private static boolean sInited;

    /**
     * Any non-empty stored version counts as consent; the value itself is never compared with the
     * current one.
     */
    @Override public void onCreate() {
        super.onCreate();
        // 上次已同意：直接启动。
        if (!prefs(this).getString(KEY_CONSENT, "").isEmpty()) startSdks(this);
    }

    /** 页面上用户同意（版本 v）后调用；没有版本就什么都不记。 */
    public static void grantConsent(Context context, String v) {
        if (v == null || v.isEmpty()) return;
        Context app = context.getApplicationContext();
        // apply() updates the in-memory preferences at once and writes the disk file in the
        // background, so startSdks does not wait on the write.
        prefs(app).edit().putString(KEY_CONSENT, v).apply();
        startSdks(app);
    }

    /** 三个 SDK 是否已启动（即用户已同意）。 */
    public static boolean inited() { return sInited; }

    /**
     * Being synchronized together with the sInited check means repeated or concurrent consents run
     * UMConfigure.init only once. The flag is set before WanmuTap and WanmuAds start, so inited()
     * already reports true while they run.
     */
    private static synchronized void startSdks(Context app) {
        if (sInited) return;
        UMConfigure.init(app, UMENG_APP_KEY, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, "");
        sInited = true;
        WanmuTap.init(app);
        WanmuAds.init(app);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
