// Stand-in for the analytics SDK: no analytics server is reached here. Each call writes what it
// records to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public final class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {}

    public static void onResume(Context context) { Log.i(TAG, "onResume"); }

    public static void onPause(Context context) { Log.i(TAG, "onPause"); }

    public static void onPageStart(String page) { Log.i(TAG, "onPageStart " + page); }

    public static void onPageEnd(String page) { Log.i(TAG, "onPageEnd " + page); }

    public static void onEvent(Context context, String id) { Log.i(TAG, "onEvent " + id); }

    public static void onEvent(Context context, String id, String label) { Log.i(TAG, "onEvent " + id + " " + label); }
}
