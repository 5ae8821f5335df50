/*
 * Drives TapTap sign-in and the compliance check after consent, reading the state object that the
 * shell pushes through onTapState. Setup sets compliance to answer 9002 and logs out, so each test
 * starts signed out and a sign-in ends at the real-name gate. Each compliance code maps to a
 * blocked key and message. 1001 also drops the account, an unknown code reports a connection error
 * instead of blocking, and a silent check ends retryable after 20000 ms.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TapTap sign-in and compliance, read as the page reads them. */
@RunWith(RobolectricTestRunner.class)
public class TapTest {
    private Page p;

    @Before public void consentedAndSignedOut() throws Exception {
        p = Page.consented();
        // 9002 is the answer that yields the realname block seen below.
        TapTapCompliance.answerForTest(9002);
        p.go("wanmu://tap-logout");
    }

    private JSONObject signIn() throws Exception {
        p.go("wanmu://tap-login");
        Page.idle();
        return p.tapState();
    }

    @Test public void signInRunsUpToTheRealNameGate() throws Exception {
        p.go("wanmu://tap-state");
        JSONObject s = p.tapState();
        // Exactly 13 keys: adding or removing a state field breaks this count.
        assertEquals(13, s.length());
        assertTrue(s.getBoolean("inited"));
        assertFalse(s.getBoolean("loggedIn"));

        p.go("wanmu://tap-login");
        // busy is pushed at once; the login itself completes on the looper.
        assertTrue(p.tapState().getBoolean("busy"));
        Page.idle();
        s = p.tapState();
        assertTrue(s.getBoolean("loggedIn"));
        assertEquals(TapTapLogin.getCurrentTapAccount().getOpenId(), s.getString("openId"));
        assertFalse(s.getBoolean("busy"));
        assertEquals("realname", s.getString("blocked"));
        assertEquals("实名认证未完成，无法开始游戏。", s.getString("blockedMsg"));
        assertFalse(s.getBoolean("canPlay"));
    }

    @Test public void complianceAnswersBlockWithTheirMessages() throws Exception {
        signIn();
        // Each row holds a compliance code, the blocked key it yields and the message shown;
        // tap-retry reruns compliance on the current account.
        Object[][] answers = {
                {1030, "period", "现在不是可以游戏的时段（未成年人仅可在周五、周六、周日及法定节假日的 20:00—21:00 游玩）。"},
                {1050, "duration", "今天的游戏时长已经用完了，明天再来。"},
                {9001, "token", "登录状态已过期，请重新登录。"},
                {1001, "switch", "正在切换账号，请重新登录并完成认证。"},
        };
        for (Object[] a : answers) {
            TapTapCompliance.answerForTest((Integer) a[0]);
            p.go("wanmu://tap-retry");
            Page.idle();
            JSONObject s = p.tapState();
            assertEquals(a[1], s.getString("blocked"));
            assertEquals(a[2], s.getString("blockedMsg"));
            assertFalse(s.getBoolean("canPlay"));
        }
        // 1001 switched accounts: the SDK account and the saved openId are gone.
        assertFalse(p.tapState().getBoolean("loggedIn"));

        signIn();
        // A code outside the table does not block; it sets err as a failed check.
        TapTapCompliance.answerForTest(4242);
        p.go("wanmu://tap-retry");
        Page.idle();
        JSONObject s = p.tapState();
        assertEquals("", s.getString("blocked"));
        assertEquals("实名认证服务连接失败，请检查网络后重试。", s.getString("err"));
    }

    @Test public void retryRestartsComplianceOrFallsBackToLoginAndLogoutSignsOut() throws Exception {
        // Signed out, retry falls back to a full sign-in.
        p.go("wanmu://tap-retry");
        Page.idle();
        String openId = p.tapState().getString("openId");
        assertEquals(TapTapLogin.getCurrentTapAccount().getOpenId(), openId);

        TapTapCompliance.answerForTest(1050);
        p.go("wanmu://tap-retry");
        Page.idle();
        // Signed in, retry keeps the account and reruns only compliance.
        assertEquals(openId, p.tapState().getString("openId"));
        assertEquals("duration", p.tapState().getString("blocked"));

        // Logout clears loggedIn and blocked synchronously, with no idle needed.
        p.go("wanmu://tap-logout");
        JSONObject s = p.tapState();
        assertFalse(s.getBoolean("loggedIn"));
        assertEquals("", s.getString("blocked"));
    }

    @Test public void complianceWithoutAnswerEndsRetryableAfter20s() throws Exception {
        TapTapCompliance.answerForTest(null);
        // Compliance never answers, so busy is still true after the idle.
        assertTrue(signIn().getBoolean("busy"));
        // The busy state ends exactly 20000 ms after the check began.
        Page.idleFor(19999);
        assertTrue(p.tapState().getBoolean("busy"));
        Page.idleFor(1);
        JSONObject s = p.tapState();
        assertFalse(s.getBoolean("busy"));
        assertEquals("实名认证还没完成，点下面的按钮再试一次", s.getString("err"));
    }

    @Test public void retryWithoutAnActivitySignsInFromThePreviousHost() throws Exception {
        // A null activity makes retry sign in through the activity that hosted the earlier one.
        WanmuTap.retry(null);
        Page.idle();
        JSONObject s = p.tapState();
        assertTrue(s.getBoolean("loggedIn"));
        assertEquals("", s.getString("err"));
        assertEquals("realname", s.getString("blocked"));
    }

    @Test public void complianceWaitsForAResumedActivityWhileTheActivityFinishes() throws Exception {
        // While the activity finishes, login completes but compliance is held back: not busy and
        // not blocked.
        p.activity.finish();
        JSONObject s = signIn();
        assertTrue(s.getBoolean("loggedIn"));
        assertFalse(s.getBoolean("busy"));
        assertEquals("", s.getString("blocked"));

        Page next = Page.launch().loaded();
        // A newly resumed activity picks up the held compliance check, which reaches the realname
        // gate.
        Page.idle();
        next.go("wanmu://tap-state");
        assertEquals("realname", next.tapState().getString("blocked"));
    }
}
