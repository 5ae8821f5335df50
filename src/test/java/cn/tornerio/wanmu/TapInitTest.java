/*
 * Follows TapTap init through failure, silence and success. A failed init pushes its code and
 * message with a hint about package name and signature. A silent one times out after 15000 ms.
 * Each tap-login after such an end starts init again.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taptap.sdk.core.TapTapSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed or silent TapTap init ends retryable, and a login starts init again. */
@RunWith(RobolectricTestRunner.class)
public class TapInitTest {

    @Test public void failedOrSilentInitEndsRetryableAndLoginStartsItAgain() throws Exception {
        Page p = Page.launch().loaded();
        TapTapSdk.answerForTest(false, 1001);
        p.go("wanmu://consent?v=1");
        Page.idle();
        // The code and SDK text are joined with the hint after a full-width bar.
        assertEquals("TapTap 初始化失败（1001）：init failed｜请核对开发者中心登记的包名与签名指纹",
                p.tapState().getString("err"));

        TapTapSdk.answerForTest(true, 0);
        p.go("wanmu://tap-login");
        // The err field stays empty at 14999 ms and becomes the timeout message at 15000 ms.
        Page.idleFor(14999);
        assertEquals("", p.tapState().getString("err"));
        Page.idleFor(1);
        assertEquals("TapTap 启动超时，请检查网络后重试", p.tapState().getString("err"));

        TapTapSdk.answerForTest(false, 0);
        p.go("wanmu://tap-login");
        // Login does not finish init synchronously; the restart completes on the looper.
        assertFalse(WanmuTap.inited());
        Page.idle();
        assertTrue(WanmuTap.inited());
        assertTrue(p.tapState().getBoolean("inited"));
    }
}
