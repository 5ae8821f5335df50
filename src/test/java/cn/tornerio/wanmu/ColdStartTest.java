/*
 * Simulates a restart: consent and a verified TapTap openId are written to their preference files,
 * and onCreate runs again. The SDKs start from the stored consent alone. Even with TapTap init
 * failing with 1001 and compliance giving no answer, the saved openId lets the page play. A retry
 * after init is set to succeed brings the ad SDK up and keeps the saved openId.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** On the next start a recorded consent starts the SDKs, a verified openId plays at once, init or no init. */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {

    @Test public void aRecordedConsentAndAVerifiedOpenIdLetTheNextStartPlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(WanmuApp.inited());
        // commit() writes synchronously, so the onCreate call below reads these values.
        app.getSharedPreferences("wanmu_app", Context.MODE_PRIVATE).edit().putString("consent", "1").commit();
        app.getSharedPreferences("wanmu_tap", Context.MODE_PRIVATE).edit()
                .putString("openId", "saved-open-id").putBoolean("verified", true).commit();
        TapTapCompliance.answerForTest(null);
        // false with code 1001 makes TapTap init fail; the later false with 0 lets it succeed.
        TapTapSdk.answerForTest(false, 1001);
        // Called by hand because Robolectric created the application before the preferences were
        // written.
        app.onCreate();
        assertTrue(WanmuApp.inited());
        assertEquals(1, ShadowLog.getLogsForTag("UMConfigure").size());

        Page p = Page.launch().loaded();
        p.go("wanmu://tap-state");
        // inited is false, yet canPlay is true: the saved verified openId alone allows play.
        assertFalse(p.tapState().getBoolean("inited"));
        assertTrue(p.tapState().getBoolean("canPlay"));
        TapTapSdk.answerForTest(false, 0);
        p.go("wanmu://tap-retry");
        Page.idle();
        // Only after a successful Tap init and an idle does the ad SDK report started.
        assertTrue(WanmuAds.inited());
        p.go("wanmu://tap-state");
        JSONObject s = p.tapState();
        assertEquals("saved-open-id", s.getString("openId"));
        assertTrue(s.getBoolean("canPlay"));
    }
}
