/*
 * Keeps three strings (appId, installInfo and userInfo) in one private SharedPreferences file
 * named by SHARE_NAME, with every setter and getter going through preferences(). It also decrypts
 * text with a caller's key and the IV from Parameters.
 */
package com.sina.sinaauth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储（一个SharedPreferences文件，未存时为""）与解密
 */
public class Utils {

    private static final String SHARE_NAME = "sinaauth";

    public static void setShareAppIdInfo(Context context, String appId) {
        putString(context, "appId", appId);
    }

    public static String getShareAppIdInfo(Context context) {
        return getString(context, "appId");
    }

    public static void setShareInstallInfo(Context context, String installInfo) {
        putString(context, "installInfo", installInfo);
    }

    public static String getShareInstallInfo(Context context) {
        return getString(context, "installInfo");
    }

    public static void setShareUserInfo(Context context, String userInfo) {
        putString(context, "userInfo", userInfo);
    }

    public static String getShareUserInfo(Context context) {
        return getString(context, "userInfo");
    }

    /**
     * 用SDK的IV解密，不能解密时为null
     */
    public static String decrypt(String key, String text) {
        // The arguments are reordered here: text becomes AesEncryptionUtil's content, and key
        // becomes its password.
        return AesEncryptionUtil.decrypt(text, key, Parameters.getSecretIv());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background, but the value is already in memory, so a
        // getter called right afterwards sees it.
        preferences(context).edit().putString(key, value).apply();
    }

    private static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }
}
