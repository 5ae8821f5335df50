/*
 * Drives TapTap SDK initialisation, login and the real-name compliance check, and keeps the
 * outcome in static fields that stateJson turns into a JSON string for the page side. Control runs
 * from init to INIT_CB, then onLoggedIn or a saved openId, then startCompliance, then
 * COMPLIANCE_CB and handleCompliance. Login and retry are the user-driven entry points, and they
 * fall back to reinit while the SDK is not ready. SharedPreferences remember the last openId and
 * whether it passed, so a returning verified user can play before init completes. State changes
 * are followed by notifyChanged, whose listener gets no data and reads stateJson. Two main-looper
 * timers, 15 s for init and 20 s for compliance, end waits that get no callback.
 */
package cn.tornerio.wanmu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

import org.json.JSONObject;

// 万目面 · TapTap 实名认证（安卓端）。
// Activity 不可用时把 openId 暂存，等 onHostResumed 再调 TapTapCompliance.startup。
public final class WanmuTap {

    private static final String TAG = "WanmuTap";
    public static final String CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";
    public static final String CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";

    /**
     * Called with no arguments after state changes; the new values have to be read through
     * stateJson or inited.
     */
    public interface Listener { void onTapStateChanged(); }

    /**
     * Application context captured by init; each SharedPreferences helper returns early or gives a
     * default while it is null, and reinit cannot restart without it.
     */
    private static Context sApp;
    /**
     * Activity used to show login and compliance UI; set by login and retry only when given a
     * non-null activity, always by onHostResumed, and checked by startCompliance before use.
     */
    private static Activity sHost;
    /**
     * Ensures INIT_CB is added to the SDK only once, even when init runs again after a failure.
     */
    private static boolean sCbAdded;
    /**
     * Set only after registration succeeds, so a registration that threw is tried again on the
     * next init success.
     */
    private static boolean sCompCbAdded;

    private static boolean sInited;        // TapSDK 初始化成功
    private static boolean sInitFailed;    // 初始化失败（可重试）
    /**
     * Together with sInitFailed this makes init return at once while an attempt is pending or has
     * succeeded; only a failure from the callback, an exception or the timeout reopens it.
     */
    private static boolean sInitStarted;   // init 已被调用
    private static final long INIT_TIMEOUT_MS = 15000L;
    private static boolean sAuthed;        // 本次会话合规审核通过
    private static boolean sFastAuthed;    // 本地缓存：上次已通过实名，直接可进（后台再校准）
    private static boolean sBusy;          // 登录 / 合规进行中
    private static boolean sCompRunning;   // 合规调用已发出、尚未收到回调（防重入）
    private static String sErr = "";       // 阶段提示
    private static String sBlocked = "";   // 拦截大类："", exited/switch/period/duration/age/token/realname
    private static String sBlockedMsg = "";
    private static int sRemaining = -1;
    private static int sAgeRange = -1;

    /**
     * Cleared whenever startCompliance finds a usable host, and consumed by onHostResumed.
     */
    private static String sPendingOpenId;  // 待合规的 openId（等 Activity 到前台再起）

    private static final String PREFS = "wanmu_tap";
    private static final String KEY_OPEN_ID = "openId";
    private static final String KEY_VERIFIED = "verified"; // 本地保存：上次已通过实名认证

    private static Listener sListener;

    /**
     * On success it also resumes a session: a current SDK account goes through onLoggedIn,
     * otherwise a non-empty saved openId starts compliance directly with the saved verified flag
     * copied into sFastAuthed.
     */
    private static final TapInitCallback INIT_CB = new TapInitCallback() {
        @Override public void onInitSuccess() {
            clearInitTimeout();
            sInited = true;
            sInitFailed = false;
            sErr = "";
            Log.i(TAG, "TapSDK 初始化成功");
            // The compliance callback is registered before the resume path below, so the result of
            // the startCompliance call has a receiver.
            registerComplianceCallback();
            notifyChanged();
            TapTapAccount account = safeCurrentAccount();
            if (account != null && account.getOpenId() != null && !account.getOpenId().isEmpty()) {
                // SDK 已有登录账号：直接续用
                onLoggedIn(account);
            } else {
                // 冷启动：SDK 无当前账号，用本地记住的 openId 续上合规
                String saved = getSavedOpenId();
                if (!saved.isEmpty()) {
                    Log.i(TAG, "冷启动续用本地 openId");
                    sFastAuthed = !saved.isEmpty() && isSavedVerified();
                    sErr = "";
                    sBusy = !sFastAuthed;
                    notifyChanged();
                    startCompliance(saved);
                }
            }
        }

        // Marks the failure as retryable, so the next login, retry or init call starts a fresh
        // attempt.
        @Override public void onInitFail(int code, String msg) {
            clearInitTimeout();
            sInited = false;
            sInitFailed = true;
            String detail = "TapTap 初始化失败（" + code + "）：" + orEmpty(msg);
            // Code 1001 gets an extra hint to check the package name and signing fingerprint
            // registered with the developer centre.
            if (code == 1001) {
                detail = detail + "｜请核对开发者中心登记的包名与签名指纹";
            }
            sErr = detail;
            Log.w(TAG, sErr);
            notifyChanged();
        }
    };

    private static final TapTapComplianceCallback COMPLIANCE_CB = new TapTapComplianceCallback() {
        @Override public void onComplianceResult(int code, Map<String, ? extends Object> extras) {
            handleCompliance(code, extras);
        }
    };

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void registerComplianceCallback() {
        if (sCompCbAdded) {
            return;
        }
        // The switch-account button is enabled in the same try as registration, so a throw leaves
        // sCompCbAdded false for the next attempt.
        try {
            TapTapCompliance.registerComplianceCallback(COMPLIANCE_CB);
            // 开启「切换账号」按钮
            TapTapCompliance.setShowSwitchAccount(true);
            sCompCbAdded = true;
        } catch (Throwable t) {
            Log.w(TAG, "注册合规回调失败", t);
        }
    }

    /**
     * Main-looper handler for both timers, so their runnables run on the UI thread no matter which
     * thread armed them.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final long COMPLIANCE_TIMEOUT_MS = 20000L;
    private static Runnable sCompTimeout;

    /**
     * Replaces any pending compliance timer with a new 20 s one. If handleCompliance has not
     * cleared sCompRunning by then, the attempt is abandoned with a retry message, so the page
     * stops showing busy.
     */
    private static void armComplianceTimeout() {
        clearComplianceTimeout();
        sCompTimeout = new Runnable() { @Override public void run() {
            sCompTimeout = null;
            // A late timer fires harmlessly here after the callback arrived or after
            // startCompliance's exception path reset the flag.
            if (!sCompRunning) { return; }
            sCompRunning = false;
            sBusy = false;
            sAuthed = false;
            sErr = "实名认证还没完成，点下面的按钮再试一次";
            Log.w(TAG, "合规认证 20 秒无回调");
            notifyChanged();
        } };
        UI.postDelayed(sCompTimeout, COMPLIANCE_TIMEOUT_MS);
    }

    private static void clearComplianceTimeout() {
        if (sCompTimeout != null) { UI.removeCallbacks(sCompTimeout); sCompTimeout = null; }
    }

    /**
     * A 15 s guard for TapTapSdk.init: if no success arrives by then, init counts as failed so
     * login or retry will reinit; an error message already set is kept.
     */
    private static void armInitTimeout() {
        clearInitTimeout();
        sInitTimeout = new Runnable() { @Override public void run() {
            sInitTimeout = null;
            if (sInited) { return; }
            sInitFailed = true;
            if (sErr.isEmpty()) {
                sErr = "TapTap 启动超时，请检查网络后重试";
            }
            Log.w(TAG, "TapSDK 初始化 15 秒没有任何回调");
            notifyChanged();
        } };
        UI.postDelayed(sInitTimeout, INIT_TIMEOUT_MS);
    }

    private static void clearInitTimeout() {
        if (sInitTimeout != null) { UI.removeCallbacks(sInitTimeout); sInitTimeout = null; }
    }

    private static Runnable sInitTimeout;

    /**
     * Always clears the timer and the running and busy flags before switching, so any code, known
     * or not, ends the in-flight attempt. Known codes set sBlocked to a category plus a user
     * message, and canPlay needs sBlocked empty. For example, code 1050 gives blocked=duration and
     * canPlay=false even though sAuthed keeps its old value.
     */
    private static void handleCompliance(int code, Map<String, ? extends Object> extras) {
        clearComplianceTimeout();
        sCompRunning = false;
        sBusy = false;
        Log.i(TAG, "合规回调 code=" + code + " extras=" + (extras == null ? "" : extras.toString()));
        switch (code) {
            case 500: // 审核通过可进入游戏
                sAuthed = true;
                sFastAuthed = true; // 本次会话的快速标志同步
                setVerified(true); // 记住：此 openId 已通过实名，下次冷启直接可进
                // Success wipes any earlier block so canPlay can turn true.
                sBlocked = ""; sBlockedMsg = "";
                sErr = "";
                break;
            case 1000: sAuthed = false; sBlocked = "exited"; sBlockedMsg = "需要完成实名认证才能开始游戏。"; break;
            case 1001: // 主动切换帐号：清掉本地 openId 缓存
                clearOpenId();
                sAuthed = false; sBlocked = "switch"; sBlockedMsg = "正在切换账号，请重新登录并完成认证。";
                // A failing SDK logout is ignored; the local openId and verified flag were already
                // cleared above.
                try { TapTapLogin.logout(); } catch (Throwable ignore) { }
                break;
            case 1030: sBlocked = "period"; sBlockedMsg = "现在不是可以游戏的时段（未成年人仅可在周五、周六、周日及法定节假日的 20:00—21:00 游玩）。"; break;
            case 1050: sBlocked = "duration"; sBlockedMsg = "今天的游戏时长已经用完了，明天再来。"; break;
            case 1100: sBlocked = "age"; sBlockedMsg = "根据实名信息，这个账号当前不能继续游戏。"; break;
            // 1095 sets no category or message; only the flag resets above and the notification
            // take effect.
            case 1095:
                break;
            case 9001: sAuthed = false; sBlocked = "token"; sBlockedMsg = "登录状态已过期，请重新登录。"; break;
            case 9002: sBlocked = "realname"; sBlockedMsg = "实名认证未完成，无法开始游戏。"; break;
            // Unlisted codes keep the previous sAuthed and sBlocked and only set a network error.
            default:   sErr = "实名认证服务连接失败，请检查网络后重试。";
        }
        notifyChanged();
    }

    private WanmuTap() { }

    public static boolean inited() { return sInited; }

    public static void setListener(Listener l) { sListener = l; }

    /**
     * Returns at once unless never started or the last attempt failed. It reads the saved verified
     * flag first, so stateJson reports canPlay before the SDK answers. Then it adds the callback
     * once, starts the SDK in landscape with logging only in debuggable builds, and arms the init
     * timer.
     */
    public static synchronized void init(Context ctx) {
        if (sInitStarted && !sInitFailed) { return; }
        sInitStarted = true;
        sInitFailed = false;
        sApp = ctx.getApplicationContext();
        // 读取上次已通过实名的记忆：是则本次直接可进入，不阻塞等待 TapSDK 初始化
        sFastAuthed = !getSavedOpenId().isEmpty() && isSavedVerified();
        if (sFastAuthed) {
            notifyChanged();
        }
        try {
            boolean debuggable = (sApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            TapTapSdkOptions options = new TapTapSdkOptions(CLIENT_ID, CLIENT_TOKEN, 0);
            options.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            options.setEnableLog(debuggable);
            if (!sCbAdded) {
                TapTapSdk.addInitCallback(INIT_CB);
                sCbAdded = true;
            }
            TapTapSdk.init(sApp, options);
            // If success was reported synchronously inside init, this timer still fires later but
            // returns because sInited is true.
            armInitTimeout();
            if (debuggable) {
                Log.i(TAG, "TapSDK 初始化已发起 · clientId=" + CLIENT_ID);
            }
        } catch (Throwable t) {
            // Any Throwable marks the attempt failed, stops the timer and exposes the exception
            // class and message in sErr; the rest of the app keeps running.
            sInitFailed = true;
            clearInitTimeout();
            sErr = "TapTap SDK 异常：" + t.getClass().getSimpleName() + (t.getMessage() == null ? "（无详细信息）" : "：" + t.getMessage());
            Log.e(TAG, "TapTap SDK 初始化失败（不影响游戏其它部分）", t);
            notifyChanged();
        }
    }

    // 调起 TapTap 登录；成功后存 openId 并起实名认证。
    public static void login(Activity activity) {
        // A null activity keeps the previous host.
        if (activity != null) { sHost = activity; }
        // Before init succeeds no SDK login is attempted: a failed init is restarted, otherwise
        // the existing error or a default wait message is re-announced.
        if (!sInited) {
            // 未初始化：若失败则重新初始化，否则提示稍后再试
            if (sInitFailed) { reinit(); }
            else if (sErr.isEmpty()) { sErr = "TapTap 还没准备好，请稍后再试"; notifyChanged(); }
            else { notifyChanged(); }
            return;
        }
        sErr = "";
        sBusy = true;
        notifyChanged();
        // The callbacks only reset busy and error; success hands the account to onLoggedIn, which
        // persists the openId and starts compliance.
        TapTapLogin.loginWithScopes(sHost, new String[]{ "public_profile" },
                new TapTapCallback<TapTapAccount>() {
                    @Override public void onSuccess(TapTapAccount account) {
                        sBusy = false;
                        sErr = "";
                        Log.i(TAG, "登录成功 openId=" + (account == null ? "null" : account.getOpenId()));
                        onLoggedIn(account);
                    }
                    @Override public void onCancel() { sBusy = false; sErr = "取消了登录"; notifyChanged(); }
                    @Override public void onFail(TapTapException exception) {
                        sBusy = false;
                        sErr = "登录失败：" + (exception == null ? "未知错误" : exception.getMessage());
                        Log.w(TAG, "登录失败", exception);
                        notifyChanged();
                    }
                });
    }

    /**
     * Shared by a fresh login and by init success with an existing account; an account without an
     * openId ends as an error instead of starting compliance.
     */
    private static void onLoggedIn(TapTapAccount account) {
        if (account == null || account.getOpenId() == null || account.getOpenId().isEmpty()) {
            sBusy = false; sErr = "TapTap 没有返回账号信息";
            notifyChanged();
            return;
        }
        // 记住 openId：供冷启动续用
        saveOpenId(account.getOpenId());
        // Clears the previous session's verdict and block before the new check; sFastAuthed is
        // left as it was.
        sAuthed = false;
        sBlocked = ""; sBlockedMsg = ""; sErr = "";
        sBusy = true;
        notifyChanged();
        // 有 openId 即起实名认证
        startCompliance(account.getOpenId());
    }

    // Activity 回到前台时调：补起暂存的实名认证
    public static void onHostResumed(Activity activity) {
        // The resumed activity always becomes the host; a pending openId is consumed once and
        // started only if no compliance call is in flight.
        sHost = activity;
        if (sPendingOpenId != null) {
            String oid = sPendingOpenId;
            sPendingOpenId = null;
            if (!sCompRunning) {
                startCompliance(oid);
            }
        }
    }

    /**
     * Single gateway to TapTapCompliance.startup. Without a live host it parks the openId; with
     * one it refuses to stack a second call while sCompRunning is set, and otherwise arms the 20 s
     * timer before starting. For example, init success with no activity yet parks the openId, and
     * onHostResumed later calls back here.
     */
    private static void startCompliance(String openId) {
        if (sHost == null || sHost.isFinishing()) {
            // Activity 当下不可用，存着等 onHostResumed 再起
            sPendingOpenId = openId;
            sBusy = false;
            notifyChanged();
            return;
        }
        sPendingOpenId = null;
        // 防重入：合规调用已在飞、尚未收到回调，就别再叠一次
        if (sCompRunning) { return; }
        sCompRunning = true;
        sBusy = true;
        notifyChanged();
        armComplianceTimeout();
        try {
            TapTapCompliance.startup(sHost, openId);
            // 先保持 sBusy，由 handleCompliance 收尾
        } catch (Throwable t) {
            // The armed timer stays posted but finds sCompRunning false and does nothing.
            sCompRunning = false;
            sBusy = false;
            sErr = "启动实名认证失败：" + t.getMessage();
            Log.e(TAG, "启动合规认证失败", t);
            notifyChanged();
        }
    }

    // 「重试」：SDK 已初始化则直接再起实名认证（免去整个登录流程），否则回落到 init
    public static void retry(Activity activity) {
        // Unlike login, an existing SDK account skips the login UI; a cold start resumed from a
        // saved openId has no SDK account, so retry falls back to login.
        if (activity != null) { sHost = activity; }
        if (!sInited) {
            if (sInitFailed) { reinit(); } // 初始化没好 → 重新初始化
            else if (sErr.isEmpty()) { sErr = "TapTap 还没准备好，请稍后再试"; notifyChanged(); }
            else { notifyChanged(); }
            return;
        }
        TapTapAccount account = safeCurrentAccount();
        if (account == null || account.getOpenId() == null || account.getOpenId().isEmpty()) {
            // 登录态失效 → 回落到重新登录
            login(activity);
            return;
        }
        sAuthed = false;
        sBlocked = ""; sBlockedMsg = ""; sErr = "";
        sBusy = true;
        notifyChanged();
        startCompliance(account.getOpenId());
    }

    /**
     * Reuses the application context from the first init, and init's guard lets it through because
     * sInitFailed is set; with no context nothing can restart.
     */
    private static void reinit() {
        if (sApp == null) {
            sErr = "TapTap 还没准备好，请重新打开应用";
            notifyChanged();
            return;
        }
        sErr = "";
        notifyChanged();
        init(sApp);
    }

    // 「重新登录」：退出 SDK 账号 + 清掉本地 openId 缓存
    public static void logout() {
        // SDK exit and logout run only after init succeeded, but the local state, including the
        // saved openId and verified flag, is reset either way.
        if (sInited) {
            try {
                TapTapCompliance.exit();
                TapTapLogin.logout();
            } catch (Throwable t) {
                Log.w(TAG, "退出登录失败", t);
            }
        }
        clearOpenId();
        sFastAuthed = false;
        sAuthed = false;
        sBlocked = "";
        sBlockedMsg = "";
        sErr = "";
        sBusy = false;
        notifyChanged();
    }

    // 清掉本地 openId 与实名标志
    private static void clearOpenId() {
        // Removing the openId also resets the verified flag and sFastAuthed, so the fast path is
        // dropped along with the account; apply() writes asynchronously.
        if (sApp == null) { return; }
        try {
            SharedPreferences prefs = sApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().remove(KEY_OPEN_ID).apply();
            setVerified(false);
            sFastAuthed = false;
        } catch (Throwable t) {
            Log.w(TAG, "清除 openId 失败", t);
        }
    }

    // 本地记住"上次已通过实名认证"
    private static void setVerified(boolean verified) {
        if (sApp == null) { return; }
        try {
            SharedPreferences prefs = sApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_VERIFIED, verified).apply();
        } catch (Throwable t) {
            Log.w(TAG, "记住实名状态失败", t);
        }
    }

    /**
     * Returns null before init and on any SDK exception, so callers handle a single no-account
     * case.
     */
    private static TapTapAccount safeCurrentAccount() {
        if (!sInited) {
            return null;
        }
        try {
            return TapTapLogin.getCurrentTapAccount();
        } catch (Throwable t) {
            return null;
        }
    }

    // 本地记住上次成功登录的 openId，冷启动时用它续上合规。
    private static void saveOpenId(String openId) {
        if (openId == null || openId.isEmpty() || sApp == null) {
            return;
        }
        try {
            SharedPreferences prefs = sApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_OPEN_ID, openId).apply();
        } catch (Throwable t) {
            Log.w(TAG, "记住 openId 失败", t);
        }
    }

    /**
     * An empty string means no saved login, both when nothing is stored and when prefs cannot be
     * read.
     */
    private static String getSavedOpenId() {
        if (sApp == null) {
            return "";
        }
        try {
            SharedPreferences prefs = sApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return prefs.getString(KEY_OPEN_ID, "");
        } catch (Throwable t) {
            return "";
        }
    }

    private static boolean isSavedVerified() {
        if (sApp == null) { return false; }
        try {
            SharedPreferences prefs = sApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return prefs.getBoolean(KEY_VERIFIED, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Calls the listener synchronously on whichever thread made the change; with no listener set,
     * changes are only visible through stateJson.
     */
    private static void notifyChanged() {
        if (sListener != null) {
            sListener.onTapStateChanged();
        }
    }

    // 页面侧用的状态组装；未初始化时不调用 Tap SDK
    public static String stateJson() {
        // Until sInited is true, every field except err and canPlay is a fixed default; canPlay
        // follows the saved verified flag, so a verified user need not wait for init.
        JSONObject o = new JSONObject();
        try {
            if (!sInited) {
                o.put("inited", false);
                o.put("loggedIn", false);
                o.put("name", "");
                o.put("avatar", "");
                o.put("openId", "");
                o.put("authed", false);
                o.put("busy", false);
                o.put("blocked", "");
                o.put("blockedMsg", "");
                o.put("err", sErr);
                o.put("canPlay", sFastAuthed);
                o.put("remaining", -1);
                o.put("ageRange", -1);
                return o.toString();
            }
            // openId falls back to the saved value, so loggedIn can be true on a cold start that
            // resumed from storage without an SDK account.
            TapTapAccount a = safeCurrentAccount();
            String openId = a != null && a.getOpenId() != null && !a.getOpenId().isEmpty()
                    ? a.getOpenId()
                    : getSavedOpenId();
            o.put("inited", sInited);
            o.put("loggedIn", !openId.isEmpty());
            o.put("name", a == null || a.getName() == null ? "" : a.getName());
            o.put("avatar", a == null || a.getAvatar() == null ? "" : a.getAvatar());
            o.put("openId", openId);
            // authed also counts the saved verified flag, so it can be true before this session's
            // check has answered.
            o.put("authed", sAuthed || sFastAuthed);
            o.put("busy", sBusy);
            o.put("blocked", sBlocked);
            o.put("blockedMsg", sBlockedMsg);
            o.put("err", sErr);
            // 无拦截，且本地记住已实名或本次会话审核通过，才可进
            o.put("canPlay", sBlocked.isEmpty() && (sFastAuthed || (sInited && sAuthed)));
            int remaining = -1;
            int ageRange = -1;
            // Both values come straight from the SDK and stay -1 when a call throws.
            try {
                remaining = TapTapCompliance.getRemainingTime();
            } catch (Throwable ignore) {
                remaining = -1;
            }
            try {
                ageRange = TapTapCompliance.getAgeRange();
            } catch (Throwable ignore) {
                ageRange = -1;
            }
            o.put("remaining", remaining);
            o.put("ageRange", ageRange);
        } catch (Throwable t) {
            // If building fails midway, the fields already added are still returned.
            Log.w(TAG, "组装状态失败", t);
        }
        return o.toString();
    }
}
