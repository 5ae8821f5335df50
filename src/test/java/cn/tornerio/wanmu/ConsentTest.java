/*
 * Walks a fresh launch through consent. Before consent, Tap login and ad asks answer with
 * not-ready messages, and analytics calls leave no log. A consent without a version records and
 * starts nothing. With v=1, the version is stored and the app reports started at once, while
 * TapTap and ads report started only after the main looper idles. A repeated consent does not
 * start analytics again.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Nothing starts before consent; a consent with a version records it and starts the SDKs once. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Test public void consentRecordsItsVersionAndStartsTheSdksOnce() throws Exception {
        Page p = Page.launch().loaded();
        SharedPreferences prefs = p.activity.getSharedPreferences("wanmu_app", Context.MODE_PRIVATE);
        assertFalse(WanmuApp.inited());
        p.go("wanmu://tap-login");
        assertTrue(p.js().contains("TapTap 还没准备好，请稍后再试"));
        p.go("wanmu://ad-ask");
        assertEquals("window.Wanmu&&Wanmu.onAdResult(false,\"广告还没准备好，稍后再试\")", p.js());
        p.go("wanmu://page?n=main");
        p.go("wanmu://event?id=ad_ask");
        p.controller.pause().resume();
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").isEmpty());

        p.go("wanmu://consent");
        assertFalse(WanmuApp.inited());
        assertFalse(prefs.contains("consent"));

        p.go("wanmu://consent?v=1");
        assertTrue(WanmuApp.inited());
        assertEquals("1", prefs.getString("consent", ""));
        // UMConfigure runs inside grantConsent, but the Tap and ad starts complete only on the
        // looper.
        Page.idle();
        assertTrue(WanmuTap.inited());
        assertTrue(WanmuAds.inited());
        p.go("wanmu://consent?v=1");
        // Still one log: startSdks returns early on the flag that is already set.
        assertEquals(1, ShadowLog.getLogsForTag("UMConfigure").size());
    }
}
