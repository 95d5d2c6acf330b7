package com.qk.plugin.customservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * What the customer-service page is opened with. T, L, K and I keep the short names that
 * TapSdk.getCustomService calls; what they stand for is not known, so their values are
 * only kept and saved. Text fields start as "" and the language map empty, since buildUrl
 * reads them all.
 */
public class CustomServiceBean {
    private String t = "", l = "", k = "";
    private int i;
    private String platform = "", channelCode = "", productCode = "", title = "", customUid = "";
    private String sessionId = "", deviceName = "", iconUrl = "", username = "";
    private String userRoleBalance = "", userRoleId = "", userRoleName = "", userRoleParty = "";
    private String userRoleServer = "", userVipLevel = "";
    private final Map<String, String> langProductCodes = new HashMap<>();

    public void T(String value) { t = value; }
    public void L(String value) { l = value; }
    public void K(String value) { k = value; }
    public void I(int value) { i = value; }
    public void setPlatform(String value) { platform = value; }
    public void setChannelCode(String value) { channelCode = value; }
    public void setProductCode(String value) { productCode = value; }
    public void setTitle(String value) { title = value; }
    public void setCustomUid(String value) { customUid = value; }

    public String getPlatform() { return platform; }
    public String getChannelCode() { return channelCode; }
    public String getProductCode() { return productCode; }
    public String getTitle() { return title; }
    public String getCustomUid() { return customUid; }
    public String getSessionId() { return sessionId; }
    public String getDeviceName() { return deviceName; }
    public String getIconUrl() { return iconUrl; }
    public String getUsername() { return username; }
    public String getUserRoleBalance() { return userRoleBalance; }
    public String getUserRoleId() { return userRoleId; }
    public String getUserRoleName() { return userRoleName; }
    public String getUserRoleParty() { return userRoleParty; }
    public String getUserRoleServer() { return userRoleServer; }
    public String getUserVipLevel() { return userVipLevel; }
    public Map<String, String> getLangProductCodes() { return langProductCodes; }

    /** Keeps the bean the chat was last opened with in the "qk_cs_bean" preferences. */
    public static void save(Context context, CustomServiceBean bean) {
        SharedPreferences.Editor editor = context.getSharedPreferences("qk_cs_bean", Context.MODE_PRIVATE).edit();
        editor.putString("T", bean.t).putString("L", bean.l).putString("K", bean.k).putInt("I", bean.i)
                .putString("platform", bean.platform).putString("channelCode", bean.channelCode)
                .putString("productCode", bean.productCode).putString("title", bean.title)
                .putString("customUid", bean.customUid).apply();
    }
}
