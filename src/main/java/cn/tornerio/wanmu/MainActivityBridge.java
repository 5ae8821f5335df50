/*
 * Adapts MainActivity to the window-insets listener and to the WanmuTap and WanmuAds callback
 * interfaces. Each callback passes its arguments, together with the held activity, to a static
 * MainActivity helper, so one object can serve all three roles.
 */
package cn.tornerio.wanmu;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class MainActivityBridge implements OnApplyWindowInsetsListener, WanmuTap.Listener, WanmuAds.Listener {
    public final MainActivity activity;

    public MainActivityBridge(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return MainActivity.applyInsets(activity, view, insets);
    }

    @Override
    public void onTapStateChanged() {
        MainActivity.forwardTapState(activity);
    }

    @Override
    public void onAdResult(boolean ok, String msg) {
        MainActivity.forwardAdResult(activity, ok, msg);
    }
}
