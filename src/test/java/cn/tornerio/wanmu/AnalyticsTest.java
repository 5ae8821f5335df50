/*
 * Checks that after consent, page and event routes reach the analytics SDK, watched through the
 * log lines under the MobclickAgent tag, in call order.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Pages, events and sessions reach the analytics SDK after consent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Page p;

    @Before public void consented() throws Exception {
        p = Page.consented();
        // Clearing after the consent leaves only this test's calls in the log.
        ShadowLog.clear();
    }

    private static List<String> recorded() {
        return ShadowLog.getLogsForTag("MobclickAgent").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test public void pagesEventsAndSessionsAreRecorded() {
        p.go("wanmu://page?n=main");
        p.go("wanmu://page?n=account");
        p.go("wanmu://event?id=ad_ask&l=x");
        p.go("wanmu://event?id=ad_ask");
        p.controller.pause().resume();
        // Pause reports onPause and then ends the current page; resume reports only onResume and
        // does not restart that page.
        assertEquals(Arrays.asList("onPageStart main", "onPageEnd main", "onPageStart account",
                "onEvent ad_ask x", "onEvent ad_ask", "onPause", "onPageEnd account", "onResume"), recorded());
    }

    /**
     * A page equal to the current one is not restarted, and an empty page name or event id is
     * dropped.
     */
    @Test public void aRepeatedPageAndAnEmptyNameOrIdRecordNothing() {
        p.go("wanmu://page?n=main");
        p.go("wanmu://page?n=main");
        p.go("wanmu://page?n=");
        p.go("wanmu://event?id=&l=x");
        assertEquals(Arrays.asList("onPageStart main"), recorded());
    }
}
