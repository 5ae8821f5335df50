/*
 * Checks the first seconds of a launch. The application is WanmuApp, and the activity has no
 * action bar and loads START_URL into a WebView kept invisible until onPageFinished; a 4000 ms
 * fallback shows it anyway. Requests for START_URL are answered from the bundled www assets as
 * text/html with unchanged bytes, while the same path on another host is left to the network.
 */
package cn.tornerio.wanmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void launcherOpensTheHiddenPageAndShowsItOncePageFinished() throws Exception {
        Page p = Page.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof WanmuApp);
        assertNull(p.activity.getSupportActionBar());
        assertEquals(Page.START_URL, p.shadow.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, p.web.getVisibility());
        p.loaded();
        assertEquals(View.VISIBLE, p.web.getVisibility());
    }

    @Test public void withoutPageFinishedThePageShowsAfterFourSeconds() throws Exception {
        Page p = Page.launch();
        // At 3999 ms it is still hidden, and the 4000th millisecond shows it.
        Page.idleFor(3999);
        assertEquals(View.INVISIBLE, p.web.getVisibility());
        Page.idleFor(1);
        assertEquals(View.VISIBLE, p.web.getVisibility());
    }

    @Test public void localAssetsAreServedAndOtherUrlsLoadNormally() throws Exception {
        Page p = Page.launch();
        WebResourceResponse r = p.client().shouldInterceptRequest(p.web, Page.request(Page.START_URL));
        assertEquals("text/html", r.getMimeType());
        try (InputStream served = r.getData(); InputStream asset = p.activity.getAssets().open("www/index.html")) {
            assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
        }
        // null leaves the fetch to the WebView; only the app assets host is served from the APK.
        assertNull(p.client().shouldInterceptRequest(p.web, Page.request("https://example.com/www/index.html")));
    }
}
