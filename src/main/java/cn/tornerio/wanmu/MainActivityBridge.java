package cn.tornerio.wanmu;

import android.view.View;

import b0.p1_2;
import b0.w_2;

/**
 * Forwards each callback to a MainActivity static helper, passing the activity held here.
 */
public final class MainActivityBridge implements w_2, WanmuTap.Listener, WanmuAds.Listener {
    public final MainActivity activity;

    public MainActivityBridge(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public p1_2 b(View view, p1_2 insets) {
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
