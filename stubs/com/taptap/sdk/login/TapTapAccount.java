// Stand-in for a signed-in TapTap account: the sign-in service is not rebuilt here.
package com.taptap.sdk.login;

public class TapTapAccount {
    private final String openId;
    private final String name;
    private final String avatar;

    TapTapAccount(String openId, String name, String avatar) {
        this.openId = openId;
        this.name = name;
        this.avatar = avatar;
    }

    public String getOpenId() { return openId; }

    public String getName() { return name; }

    public String getAvatar() { return avatar; }
}
