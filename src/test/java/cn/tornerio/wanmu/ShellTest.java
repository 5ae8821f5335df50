/*
 * Covers the shell around the WebView: window insets passed to the page in dp, the back key routed
 * through the page's handleBack, navigation rules, the save-then-pause handshake, teardown on
 * destroy, and console forwarding to the log. Each test launches a fresh activity through Page and
 * plays the WebView's part by calling its clients by hand.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Insets, back, navigation, lifecycle and console. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Status bar and cutout are top insets and the navigation bar is a bottom inset, all in
     * pixels.
     */
    private static WindowInsetsCompat insets(int statusBar, int cutout, int navBar) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, statusBar, 0, 0))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, cutout, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, navBar))
                .build();
    }

    @Config(qualifiers = "420dpi")
    @Test public void insetsReachThePageInDpAfterEachLoadButNeverTwiceForTheSameValues() throws Exception {
        Page p = Page.launch();
        ViewCompat.dispatchApplyWindowInsets(p.web, insets(63, 84, 42));
        // Before onPageFinished nothing is sent; the insets are kept until the page loads.
        assertNull(p.js());
        p.loaded();
        // At 420 dpi the density is 2.625: top is the larger of 63 and 84 px, so 84/2.625 = 32,
        // and bottom is 42/2.625 = 16.
        assertEquals("window.Wanmu&&Wanmu.setInsets(32,16)", p.js());

        p.go("wanmu://tap-state");
        String tapState = p.js();
        ViewCompat.dispatchApplyWindowInsets(p.web, insets(63, 84, 42));
        // Same reference: values equal to the last ones sent evaluate no new script.
        assertSame(tapState, p.js());

        // Each new load sends the current values again, even unchanged.
        p.loaded();
        assertEquals("window.Wanmu&&Wanmu.setInsets(32,16)", p.js());
        ViewCompat.dispatchApplyWindowInsets(p.web, insets(63, 0, 0));
        // With no cutout, the status bar gives the top: 63/2.625 = 24, and the bottom is 0.
        assertEquals("window.Wanmu&&Wanmu.setInsets(24,0)", p.js());
    }

    @Test public void backAsksThePageOnceLoadedAndOtherwiseFinishes() throws Exception {
        Page early = Page.launch();
        // With no page loaded there is nothing to ask, so back finishes the activity.
        early.activity.onBackPressed();
        assertTrue(early.activity.isFinishing());
        // Where the default only moves the task back, the next press still asks the page.
        assertTrue(early.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

        Page p = Page.launch().loaded();
        p.activity.onBackPressed();
        assertTrue(p.js().contains("Wanmu.handleBack()"));
        ValueCallback<String> answer = p.shadow.getLastEvaluatedJavascriptCallback();
        p.activity.onBackPressed();
        // While the page's answer is pending, a second press asks nothing new.
        assertSame(answer, p.shadow.getLastEvaluatedJavascriptCallback());
        // A true answer means the page handled back, so the activity stays.
        answer.onReceiveValue("true");
        assertFalse(p.activity.isFinishing());

        p.activity.onBackPressed();
        // Once answered, the next press asks the page again with a new callback.
        assertNotEquals(answer, p.shadow.getLastEvaluatedJavascriptCallback());
        p.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(p.activity.isFinishing());
        // A false answer finishes the activity, and the back callback stays enabled.
        assertTrue(p.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test public void navigationKeepsSameOriginAndHandsOtherUrlsToTheSystem() throws Exception {
        Page p = Page.launch().loaded();
        // The same origin with a fragment returns false, so the WebView loads it itself.
        assertFalse(p.go("https://appassets.androidplatform.net/assets/www/index.html#account"));

        // Another origin is taken and handed to the system as an ACTION_VIEW intent.
        assertTrue(p.go("https://example.com/help"));
        Intent view = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());

        // With checkActivities on, Robolectric throws when no activity resolves an intent; the
        // shell still takes the URL and logs it instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(p.go("https://example.com/none"));
        assertNull(shadowOf(p.activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("WanmuWeb").get(0).msg.contains("https://example.com/none"));

        String before = p.js();
        // An unknown wanmu route is taken and ignored: no script and no finish.
        assertTrue(p.go("wanmu://nothing-here?x=1"));
        assertSame(before, p.js());
        assertFalse(p.activity.isFinishing());

        assertTrue(p.go("wanmu://exit"));
        assertTrue(p.activity.isFinishing());
    }

    @Test public void pauseSavesThePageThenPausesTheWebViewOnItsAnswer() throws Exception {
        Page p = Page.launch().loaded();
        assertTrue(p.shadow.wasOnResumeCalled());
        p.controller.pause();
        // Pause first asks the page to save and holds the WebView's own pause until it answers.
        assertTrue(p.js().contains("Wanmu.save()"));
        assertFalse(p.shadow.wasOnPauseCalled());
        // Any answer value releases the pause.
        p.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertTrue(p.shadow.wasOnPauseCalled());
    }

    @Test public void pauseWithoutAnAnswerPausesTheWebViewAfter300ms() throws Exception {
        Page p = Page.launch().loaded();
        p.controller.pause();
        // With no answer, the WebView is paused after 300 ms as a fallback; 299 is too early.
        Page.idleFor(299);
        assertFalse(p.shadow.wasOnPauseCalled());
        Page.idleFor(1);
        assertTrue(p.shadow.wasOnPauseCalled());
    }

    @Test public void aResumeWithin300msKeepsTheWebViewRunning() throws Exception {
        Page p = Page.launch().loaded();
        p.controller.pause();
        ValueCallback<String> saved = p.shadow.getLastEvaluatedJavascriptCallback();
        // A resume in between cancels the pending pause, so the late answer and the timer both do
        // nothing.
        p.controller.resume();
        saved.onReceiveValue("1");
        Page.idleFor(300);
        assertFalse(p.shadow.wasOnPauseCalled());
    }

    @Test public void destroyClearsTheListenersAndDestroysTheWebView() throws Exception {
        Page p = Page.launch().loaded();
        p.controller.pause().stop().destroy();
        assertTrue(p.shadow.wasDestroyCalled());
        String last = p.js();
        // After destroy, Tap and ad calls must evaluate no script in the destroyed page.
        WanmuTap.logout();
        WanmuAds.showRewarded(p.activity);
        Page.idle();
        assertSame(last, p.js());
    }

    @Test public void consoleMessagesReachTheLogWithSourceForErrorsAndWarnings() throws Exception {
        Page p = Page.launch();
        // Returning true marks the message as handled by the shell.
        assertTrue(p.shadow.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom", "index.html", 12, ConsoleMessage.MessageLevel.ERROR)));
        p.shadow.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("careful", "index.html", 13, ConsoleMessage.MessageLevel.WARNING));
        p.shadow.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "index.html", 14, ConsoleMessage.MessageLevel.LOG));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WanmuWeb");
        assertEquals(Log.ERROR, logs.get(0).type);
        // Errors and warnings carry " @source:line".
        assertEquals("boom @index.html:12", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("careful @index.html:13", logs.get(1).msg);
        assertEquals(Log.INFO, logs.get(2).type);
        // A LOG message goes to the log at INFO level with its text only.
        assertEquals("hello", logs.get(2).msg);
    }
}
