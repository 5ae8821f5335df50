/*
 * Checks that when the ad SDK start fails after consent, a later ad ask answers at once with false
 * and a message that carries the failure reason.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;

import com.qq.e.comm.managers.GDTAdSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a failed SDK start an ad ask answers that ads are unavailable, with the reason. */
@RunWith(RobolectricTestRunner.class)
public class AdStartTest {

    @Test public void afterAFailedStartAnAskAnswersUnavailableWithTheReason() throws Exception {
        Page p = Page.launch().loaded();
        GDTAdSdk.failStartForTest(" no network ");
        p.go("wanmu://consent?v=1");
        // Idling lets the SDK starts queued by the consent run, so the failure is recorded before
        // the ask arrives.
        Page.idle();
        p.go("wanmu://ad-ask");
        // The reason " no network " comes back trimmed inside the parentheses.
        assertEquals("window.Wanmu&&Wanmu.onAdResult(false,\"广告服务暂时不可用，过一会儿再试（no network）\")", p.js());
    }
}
