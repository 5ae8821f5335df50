package cn.tornerio.wanmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 3 on the next start: a recorded consent starts the SDKs at once. */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {

    @Test public void aRecordedConsentStartsTheSdksWhenTheAppStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(WanmuApp.inited());
        app.getSharedPreferences("wanmu_app", Context.MODE_PRIVATE).edit().putString("consent", "1").commit();
        app.onCreate();
        assertTrue(WanmuApp.inited());
        assertEquals(1, ShadowLog.getLogsForTag("UMConfigure").size());
        Page.idle();
        assertTrue(WanmuTap.inited());
        assertTrue(WanmuAds.inited());
    }
}
