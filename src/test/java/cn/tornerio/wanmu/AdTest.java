/*
 * Drives rewarded-ad asks through the page routes after consent and reads each outcome as the last
 * script evaluated in the WebView. Loads and shows are answered on the main looper, so an ask
 * stays pending until Page.idle. silenceForTest(true) withholds the load so that the 8000 ms
 * timeout can be timed with idleFor. A WanmuAds.Cb built during an ask stands in for the SDK's
 * callbacks for that ask, including after it has ended.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.comm.util.AdError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A rewarded ad, its result read as the page reads it. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private Page p;

    @Before public void consented() throws Exception {
        p = Page.consented();
        // The flag is static, so each test resets it so that loads answer again.
        RewardVideoAD.silenceForTest(false);
    }

    private static String result(boolean ok, String msg) {
        return "window.Wanmu&&Wanmu.onAdResult(" + ok + ",\"" + msg + "\")";
    }

    @Test public void aWatchedAdAnswersTrueOnceAndASecondAskInFlightIsSilent() {
        String before = p.js();
        p.go("wanmu://ad-ask");
        p.go("wanmu://ad-ask");
        // Same reference: neither ask evaluated a script yet; the first waits for the posted load,
        // and the second is ignored while one is in flight.
        assertSame(before, p.js());
        Page.idle();
        assertEquals(result(true, ""), p.js());
    }

    @Test public void sdkErrorsAndAnEarlyCloseAnswerFalseWithTheirText() {
        // 5004 with a blank message names only the code; with a message it joins the code and the
        // trimmed text, and both keep the no-fill hint. Other codes get only the code and text,
        // and a null row stands for a close before the video ends.
        Object[][] cases = {
                {new AdError(5004, ""), "暂时没匹配到可播的广告（错误码 5004）· 这个时段没有填充，过一会儿再试"},
                {new AdError(5004, " no fill "), "暂时没匹配到可播的广告（5004 no fill）· 这个时段没有填充，过一会儿再试"},
                {new AdError(6000, "bad pos"), "广告没拉到（6000 bad pos）"},
                {null, "视频没看完，再试一次吧"},
        };
        for (Object[] c : cases) {
            p.go("wanmu://ad-ask");
            if (c[0] != null) new WanmuAds.Cb().onError((AdError) c[0]);
            else new WanmuAds.Cb().onADClose();
            assertEquals(result(false, (String) c[1]), p.js());
            // The load posted by the ask still runs here; the answer must stay as it was after the
            // ask has finished.
            Page.idle();
            assertEquals(result(false, (String) c[1]), p.js());
        }
    }

    @Test public void aLoadWithoutAnswerTimesOutAfter8sAndALateLoadShowsNothing() {
        RewardVideoAD.silenceForTest(true);
        String before = p.js();
        p.go("wanmu://ad-ask");
        Page.idleFor(7999);
        assertSame(before, p.js());
        // The timeout falls exactly 8000 ms after the ask: at 7999 the page is untouched, and one
        // more millisecond answers false.
        Page.idleFor(1);
        assertEquals(result(false, "广告加载超时，稍后再试"), p.js());
        // A load arriving after the timeout must not show the ad; a show would have ended in a
        // true result after the idle.
        new WanmuAds.Cb().onADLoad();
        Page.idle();
        assertEquals(result(false, "广告加载超时，稍后再试"), p.js());
    }

    @Test public void lateCallbacksOfATimedOutAdLeaveTheRetryAlone() {
        RewardVideoAD.silenceForTest(true);
        p.go("wanmu://ad-ask");
        // Built during the first ask, so its callbacks belong to that ask even after a retry has
        // started.
        WanmuAds.Cb old = new WanmuAds.Cb();
        Page.idleFor(8000);
        String timedOut = p.js();
        p.go("wanmu://ad-ask");
        old.onError(new AdError(5004, ""));
        old.onADLoad();
        Page.idle();
        // Same reference: the stale error and load changed nothing, and the retry is still
        // pending.
        assertSame(timedOut, p.js());
        Page.idleFor(8000);
        // The retry times out on its own 8000 ms and evaluates a new script with equal text.
        assertEquals(result(false, "广告加载超时，稍后再试"), p.js());
        assertNotSame(timedOut, p.js());
    }
}
