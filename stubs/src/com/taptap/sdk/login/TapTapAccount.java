package com.taptap.sdk.login;

/** Stand-in for the TapTap SDK's signed-in account. */
public class TapTapAccount {
    private final String openId, unionId, name, avatar, accessToken;

    public TapTapAccount(String openId, String unionId, String name, String avatar, String accessToken) {
        this.openId = openId;
        this.unionId = unionId;
        this.name = name;
        this.avatar = avatar;
        this.accessToken = accessToken;
    }

    public String getOpenId() { return openId; }

    public String getUnionId() { return unionId; }

    public String getName() { return name; }

    public String getAvatar() { return avatar; }

    public String getAccessToken() { return accessToken; }
}
