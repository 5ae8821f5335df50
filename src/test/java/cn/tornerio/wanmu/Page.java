/*
 * Launches the activity that the manifest names as launcher and talks to its WebView as its page
 * would. Navigations go straight to the WebViewClient's shouldOverrideUrlLoading and page loads to
 * onPageFinished. Replies are read back as the last script that the shell evaluated. Robolectric's
 * WebView runs no page, so each step the real WebView would trigger is called by hand. idle and
 * idleFor run the main looper, where the posted callbacks and timeouts wait.
 */
package cn.tornerio.wanmu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Test helper: MainActivity started as the launcher starts it, spoken to as its page would. */
final class Page {
    static final String START_URL = "https://appassets.androidplatform.net/assets/www/index.html";

    final ActivityController<? extends Activity> controller;
    final MainActivity activity;
    final WebView web;
    final ShadowWebView shadow;

    private Page(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        activity = (MainActivity) controller.get();
        // Expects the WebView as the first child of the first child of the content frame; any
        // other nesting fails here with a cast or null error.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        shadow = shadowOf(web);
    }

    /** Resolves the launcher intent from the manifest and starts the activity it names. */
    static Page launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the resolved intent, so tests follow whatever the manifest
        // declares; asSubclass throws if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        return new Page(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Started, with the page loaded and the user's consent given. */
    static Page consented() throws ClassNotFoundException {
        Page p = launch().loaded();
        p.go("wanmu://consent?v=1");
        // Idling lets the Tap and ad starts posted by the consent finish before a test begins.
        idle();
        return p;
    }

    WebViewClient client() { return shadow.getWebViewClient(); }

    /** The page has loaded: the WebView calls the client's onPageFinished. */
    Page loaded() {
        client().onPageFinished(web, START_URL);
        return this;
    }

    /** The page navigates to url; true when the shell took it. */
    boolean go(String url) {
        // True when the shell handles the URL itself (wanmu routes, other origins); false leaves
        // the load to the WebView.
        return client().shouldOverrideUrlLoading(web, request(url));
    }

    /** The last script the shell evaluated in the page. */
    String js() { return shadow.getLastEvaluatedJavascript(); }

    /** The state that the last script pushed to the page through Wanmu.onTapState. */
    JSONObject tapState() throws JSONException {
        String js = js();
        String call = "window.Wanmu&&Wanmu.onTapState(";
        if (!js.startsWith(call)) throw new AssertionError("no Tap state pushed: " + js);
        // The state arrives as one JavaScript string literal: the prefix and the trailing ')' are
        // cut off, JSONTokener reads the literal back into a String, and that String is parsed as
        // an object; Wanmu.onTapState("{\"a\":1}") gives {"a":1}.
        return new JSONObject((String) new JSONTokener(js.substring(call.length(), js.length() - 1)).nextValue());
    }

    /**
     * Runs only tasks already due and does not move the clock, so timeouts never fire here.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Advances the looper clock by ms and runs what falls due, which is how the tests hit timeouts
     * to the millisecond.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Only the URL varies; every request is a main-frame GET with a gesture and no headers.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
