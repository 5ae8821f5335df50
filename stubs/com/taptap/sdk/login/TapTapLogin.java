// Stand-in for TapTap sign-in: the sign-in service is not rebuilt here. A login signs in an account
// with an openId generated here and keeps it as the current account until logout; the answer
// arrives on the main looper, as the SDK's does.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.UUID;

public final class TapTapLogin {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static TapTapAccount sCurrent;

    private TapTapLogin() {}

    /**
     * Scopes are ignored and no sign-in window appears, so onCancel never comes here, unlike
     * TapTap, where the player may cancel.
     */
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        if (activity == null) {
            MAIN.post(() -> callback.onFail(new TapTapException("no activity to sign in from")));
            return;
        }
        String openId = UUID.randomUUID().toString().replace("-", "");
        TapTapAccount account = new TapTapAccount(openId, "TapTap 玩家 " + openId.substring(0, 6), "");
        MAIN.post(() -> {
            sCurrent = account;
            callback.onSuccess(account);
        });
    }

    public static TapTapAccount getCurrentTapAccount() { return sCurrent; }

    public static void logout() { sCurrent = null; }
}
