package cn.tornerio.wanmu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.WebViewAssetLoader;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 万木应用的极简外壳：一屏 WebView 承载本地前端（assets/www）。
 *
 * 用 WebViewAssetLoader 把包内资源映射到 https://appassets.androidplatform.net/assets/，
 * 页面因此有固定的 https 源。
 *
 * Android 侧几桩：
 *  - edge-to-edge：靠 OnApplyWindowInsetsListener 量出系统栏（顶）/（底），经 Wanmu.setInsets 交给前端；
 *  - 返回键接力给页面内的导航（Wanmu.handleBack），页面不消化时再走系统默认。
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "WanmuWeb";
    /**
     * The host must equal HOST and the path must sit under the /assets/ prefix registered with the
     * loader, or the request is not served from the APK.
     */
    private static final String START_URL = "https://appassets.androidplatform.net/assets/www/index.html";
    private static final String HOST = "appassets.androidplatform.net";
    private static final String SCHEME = "wanmu";          // 页面发给壳的指令：wanmu://exit 等
    private static final String BG = "#FFFAF0";            // FloralWhite

    private WebView web;
    private WebViewAssetLoader loader;
    /** 主页面 onPageFinished 后置 true；之前 insets / tap 状态都不推。 */
    private boolean pageReady;
    /**
     * Wanmu.handleBack() 是异步 evaluateJavascript，结果回来前重复按返回不再叠发。
     * 结果回来才复位，允许下一次按返回。
     */
    private boolean backEvalPending;
    /** 上次推给页面的 insets（dp）；同值就不重推。 */
    private int sentTop = -1;
    private int sentBottom = -1;
    /**
     * Latest measured top and bottom bars in dp, kept even while the page is not ready so
     * pushInsets can send them later.
     */
    private int curTop;
    private int curBottom;
    /** 同一个 bridge 同时收 insets、TapTap 状态和广告结果。 */
    private final MainActivityBridge bridge = new MainActivityBridge(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // edge-to-edge：内容铺到系统栏下面，系统栏占的位置由 listenInsets 量出来推给页面。
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Dark icons, because the background BG is a light color.
        setLightSystemBars(true);

        // 把包内 assets 映射到 https://appassets.androidplatform.net/assets/。
        loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        // The container carries BG so the area stays colored while the WebView is hidden during
        // the first load.
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.parseColor(BG));
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(web);
        setContentView(container);

        // TapTap 登录状态和激励广告结果都转推给页面。
        WanmuTap.setListener(bridge);
        WanmuAds.setListener(bridge);

        // The clients must be installed before loadUrl below, or the first request for START_URL
        // would not pass through shouldInterceptRequest and the asset loader.
        configureWebView();
        listenInsets(web);
        listenBack();

        // 先隐藏 WebView，onPageFinished 时再露出，期间 container 露出 BG。
        // 4s 是安全网，不至于让用户永远看不见 WebView。
        web.setVisibility(View.INVISIBLE);
        // reveal() only changes visibility while the view is still hidden, so whichever of this
        // timer and onPageFinished comes second does nothing.
        web.postDelayed(this::reveal, 4000L);

        web.loadUrl(START_URL);
    }

    private void configureWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);       // 前端要跑 JS
        s.setDomStorageEnabled(true);       // localStorage
        s.setDatabaseEnabled(true);
        // 安全基线：
        s.setAllowFileAccess(false);            // 不读 file:// 任意文件
        s.setAllowContentAccess(false);         // 不读 content://
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportZoom(false);                // 一屏应用，不要缩放
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);                     // 锁定 1:1，不跟随系统字号放大
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadsImagesAutomatically(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        web.setBackgroundColor(Color.parseColor(BG));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setLongClickable(false);
        web.setHapticFeedbackEnabled(false);
        // 一屏应用：禁掉长按，listener 返回 true 把长按整个吞掉。
        web.setOnLongClickListener(v -> true);

        // Remote inspection of page contents is turned on only when the APK carries
        // FLAG_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled(isDebuggable());

        web.setWebViewClient(new ShellClient());
        web.setWebChromeClient(new ShellChromeClient());
    }

    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * edge-to-edge 下框架不让位，量系统栏（含刘海）换算成 dp 推给页面。只在顶/底变化时才推（见 pushInsets）。
     */
    private void listenInsets(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, bridge);
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Converts the combined system-bar and display-cutout insets from pixels to dp and pushes
     * them. For example, top 84 px at density 2.625 gives 32 dp, and bottom 63 px gives 24 dp. The
     * d > 0 check yields 0 instead of dividing by zero, and the insets are returned unchanged.
     */
    static WindowInsetsCompat applyInsets(MainActivity a, View v, WindowInsetsCompat in) {
        Insets bars = in.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        float d = a.getResources().getDisplayMetrics().density;
        a.curTop = d > 0 ? Math.round(bars.top / d) : 0;
        a.curBottom = d > 0 ? Math.round(bars.bottom / d) : 0;
        a.pushInsets();
        return in;
    }

    static void forwardTapState(MainActivity a) { a.pushTapState(); }

    static void forwardAdResult(MainActivity a, boolean ok, String msg) { a.pushAdResult(ok, msg); }

    /**
     * sentTop/sentBottom start at -1 and rounded dp values are never negative, so the first call
     * after the page is ready always sends. Later calls send only when either edge changed.
     */
    private void pushInsets() {
        if (!pageReady) return;
        if (curTop == sentTop && curBottom == sentBottom) return;
        sentTop = curTop;
        sentBottom = curBottom;
        // The window.Wanmu&& guard makes the call a no-op if the page has not defined Wanmu.
        eval("window.Wanmu&&Wanmu.setInsets(" + curTop + "," + curBottom + ")");
    }

    /** WebView 还隐藏着就露出来；首屏加载完或超时安全网到点时调用。 */
    private void reveal() {
        if (web != null && web.getVisibility() != View.VISIBLE) web.setVisibility(View.VISIBLE);
    }

    /** WebViewClient：外壳的导航闸。同源留在 WebView，wanmu://* 由壳处理，其余交给系统。 */
    public class ShellClient extends WebViewClient {
        private boolean handleUrl(Uri u) {
            if (SCHEME.equals(u.getScheme())) {
                // 约定：wanmu://exit 让页面能主动退应用。
                if ("exit".equals(u.getHost())) { finish(); return true; }
                // 页面上用户同意后把结果交给 WanmuApp 记下。
                if ("consent".equals(u.getHost())) {
                    WanmuApp.grantConsent(MainActivity.this, u.getQueryParameter("v"));
                    return true;
                }
                if ("page".equals(u.getHost())) { trackPage(u.getQueryParameter("n")); return true; }
                if ("event".equals(u.getHost())) { trackEvent(u.getQueryParameter("id"), u.getQueryParameter("l")); return true; }
                if ("tap-state".equals(u.getHost())) { pushTapState(); return true; }
                if ("tap-login".equals(u.getHost())) { WanmuTap.login(MainActivity.this); return true; }
                if ("tap-retry".equals(u.getHost())) { WanmuTap.retry(MainActivity.this); return true; }
                if ("tap-logout".equals(u.getHost())) { WanmuTap.logout(); return true; }
                if ("ad-ask".equals(u.getHost())) { WanmuAds.showRewarded(MainActivity.this); return true; }
                // 其余 wanmu://* 都消费掉，不要让系统把页面诱到外部。
                return true;
            }
            // 同源走 WebView。
            if (HOST.equals(u.getHost())) return false;
            // 其余一律交给系统（跳外部浏览器等），但不要让 WebView 自己导航出去。
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
            catch (ActivityNotFoundException e) { Log.w(TAG, "没有 App 能打开 " + u); }
            // External URLs never load inside the WebView, even when no app can open them and only
            // a warning is logged.
            return true;
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            return handleUrl(r.getUrl());
        }
        /**
         * The String overload covers WebView versions without the WebResourceRequest callback;
         * both overloads go through handleUrl.
         */
        @SuppressWarnings("deprecation")
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return handleUrl(Uri.parse(url));
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            // The loader returns null for URLs outside its /assets/ handler, which lets the
            // WebView fetch those normally.
            return loader.shouldInterceptRequest(r.getUrl());
        }

        /** 主帧 load 完才开始往页面推状态。 */
        @Override public void onPageFinished(WebView view, String url) {
            // onPageFinished also fires after a reload. Resetting sentTop/sentBottom forces the
            // fresh page to receive insets even when they did not change.
            pageReady = true;
            // 清掉已推记录，强制重推一次 insets。
            sentTop = -1;
            sentBottom = -1;
            pushInsets();
            reveal();
        }
    }

    public class ShellChromeClient extends WebChromeClient {
        @Override public boolean onConsoleMessage(ConsoleMessage m) {
            // The source location is appended only for errors and warnings. Returning true keeps
            // the WebView from logging the message again itself.
            String src = " @" + m.sourceId() + ":" + m.lineNumber();
            switch (m.messageLevel()) {
                case ERROR: Log.e(TAG, m.message() + src); break;
                case WARNING: Log.w(TAG, m.message() + src); break;
                default: Log.i(TAG, m.message()); break;
            }
            return true;
        }
    }

    // 只改状态栏/导航栏图标的深浅，light 为 true 时图标用深色。
    private void setLightSystemBars(boolean lightIcons) {
        Window win = getWindow();
        View decor = win.getDecorView();
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(win, decor);
        ctrl.setAppearanceLightStatusBars(lightIcons);
        ctrl.setAppearanceLightNavigationBars(lightIcons);
    }

    private void pushTapState() {
        if (web == null || !pageReady) return;
        String stateJson = WanmuTap.stateJson();
        // The state JSON is quoted into a JS string literal, so the page receives text to parse,
        // not an object.
        final String js = "window.Wanmu&&Wanmu.onTapState(" + JSONObject.quote(stateJson) + ")";
        // Callers may be on other threads, and evaluateJavascript belongs on the main thread, so
        // the call is reposted there. eval re-reads web at that point.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(() -> eval(js)); return; }
        eval(js);
    }

    private void pushAdResult(boolean ok, String msg) {
        // Unlike pushTapState, this does not wait for pageReady, and a null msg is sent as an
        // empty string.
        if (web == null) return;
        final String js = "window.Wanmu&&Wanmu.onAdResult(" + (ok ? "true" : "false")
                + "," + JSONObject.quote(msg == null ? "" : msg) + ")";
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(() -> eval(js)); return; }
        eval(js);
    }

    private void listenBack() {
        // 返回键先问页面（Wanmu.handleBack）；页面不消化时暂时摘掉本回调，再派发一次走系统默认行为，
        // 随后挂回：默认行为只把任务退到后台时，回来后返回键仍先问页面。
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Before the page is ready nothing in JS can handle back. Disabling this callback
                // for one dispatch lets the next handler or the default behavior run, and it is
                // re-enabled for later presses.
                if (web == null || !pageReady) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                    return;
                }
                // Presses that arrive while a query is in flight are dropped, not queued.
                if (backEvalPending) return;
                // 异步：页面需要时走自己的栈，回到根才交给系统。
                backEvalPending = true;
                // The wrapper coerces the handler's result to a boolean and turns exceptions or a
                // missing handler into false. evaluateJavascript reports the value as JSON text,
                // so only the literal "true" means the page consumed the press.
                web.evaluateJavascript(
                        "(function(){try{return !!(window.Wanmu&&Wanmu.handleBack&&Wanmu.handleBack())}catch(e){return false}})()",
                        result -> {
                            backEvalPending = false;
                            if ("true".equals(result)) return;   // 页面自己消化了
                            // 根页：暂时摘回调走默认行为。
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                        }
                );
            }
        });
    }

    /** 把一条 JS 丢给主页面；WebView 已销毁时静默丢弃。须在主线程调用。 */
    private void eval(String js) {
        // A null web means onDestroy already ran, and the script is discarded.
        WebView w = web;
        if (w == null) return;
        w.evaluateJavascript(js, null);
    }

    @Override public void onPause() {
        super.onPause();
        pauseUmeng();
        WebView w = web;
        if (w == null) return;
        // 先让页面把状态存下（Wanmu.save），回调里再停 WebView；其间已回到前台（onResume）就不停。
        Runnable pauseUnlessResumed = () -> {
            if (web == w && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) w.onPause();
        };
        w.evaluateJavascript(
                "(function(){try{window.Wanmu&&Wanmu.save&&Wanmu.save()}catch(e){}return 1})()",
                result -> pauseUnlessResumed.run());
        // 防 JS 回调迟迟不来：300ms 后强制 pause。
        w.postDelayed(pauseUnlessResumed, 300L);
    }

    @Override public void onDestroy() {
        WanmuTap.setListener(null);
        WanmuAds.setListener(null);
        if (web != null) {
            // 先从父 FrameLayout 摘掉再 destroy。
            ViewGroup p = (ViewGroup) web.getParent();
            if (p != null) p.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
        if (WanmuApp.inited()) {
            // Analytics failures are logged and swallowed so they cannot interrupt resuming.
            try { MobclickAgent.onResume(this); }
            catch (Throwable t) { Log.w(TAG, "统计 onResume 失败", t); }
        }
        // 与 onPause 里的 web.onPause() 对称。
        if (web != null) web.onResume();
        // 回到前台重新量一次 insets。
        ViewCompat.requestApplyInsets(web);
        WanmuTap.onHostResumed(this);
    }

    /**
     * Repeating the current name does nothing, and a new name ends the previous page first. For
     * example, with curPage "home" and name "shop", this calls onPageEnd("home") and then
     * onPageStart("shop"). With curPage null, only onPageStart runs.
     */
    private void trackPage(String name) {
        if (name == null || name.isEmpty() || !WanmuApp.inited()) return;
        try {
            if (curPage != null && !curPage.equals(name)) MobclickAgent.onPageEnd(curPage);
            if (!name.equals(curPage)) MobclickAgent.onPageStart(name);
            curPage = name;
        } catch (Throwable t) { Log.w(TAG, "上报页面失败 " + name, t); }
    }

    private void trackEvent(String id, String lbl) {
        if (id == null || id.isEmpty() || !WanmuApp.inited()) return;
        try {
            // The label form is used only for a non-empty label; otherwise the one-argument event
            // form is sent.
            if (lbl != null && !lbl.isEmpty()) MobclickAgent.onEvent(this, id, lbl);
            else MobclickAgent.onEvent(this, id);
        } catch (Throwable t) { Log.w(TAG, "上报事件失败 " + id, t); }
    }

    /**
     * Ending the page and clearing curPage on pause means the next trackPage after resume starts
     * that page again instead of matching a stale name.
     */
    private void pauseUmeng() {
        if (!WanmuApp.inited()) return;
        try { MobclickAgent.onPause(this); }
        catch (Throwable t) { Log.w(TAG, "统计 onPause 失败", t); }
        try {
            if (curPage != null) MobclickAgent.onPageEnd(curPage);
            curPage = null;
        } catch (Throwable t) { Log.w(TAG, "统计 onPageEnd 失败", t); }
    }

    /**
     * Name of the page last started in analytics, or null when none is open.
     */
    private String curPage;

}
