/*
 * Checks what the wanmu_tap preferences keep. A login that compliance approves leaves the account
 * authed and playable, and it stores the openId with verified true. tap-logout removes the openId,
 * clears verified and turns canPlay false.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.taptap.sdk.compliance.TapTapCompliance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An approved account is remembered as verified, and a logout forgets it. */
@RunWith(RobolectricTestRunner.class)
public class TapMemoryTest {

    @Test public void approvalIsRememberedAndLogoutForgetsIt() throws Exception {
        Page p = Page.consented();
        SharedPreferences prefs = p.activity.getSharedPreferences("wanmu_tap", Context.MODE_PRIVATE);
        // Compliance answer 500 approves, as the authed and canPlay checks below show.
        TapTapCompliance.answerForTest(500);
        p.go("wanmu://tap-login");
        Page.idle();
        JSONObject s = p.tapState();
        assertTrue(s.getBoolean("authed"));
        assertTrue(s.getBoolean("canPlay"));
        assertEquals(s.getString("openId"), prefs.getString("openId", ""));
        assertTrue(prefs.getBoolean("verified", false));

        p.go("wanmu://tap-logout");
        assertFalse(prefs.contains("openId"));
        // With a default of true this passes only if false was stored, so logout writes false
        // rather than removing the key.
        assertFalse(prefs.getBoolean("verified", true));
        assertFalse(p.tapState().getBoolean("canPlay"));
    }
}
