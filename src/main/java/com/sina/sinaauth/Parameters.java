/*
 * Holds the SDK's error codes and the companion app's package, activity, launch scheme and minimum
 * version. It also exposes the secret key, IV and endpoint URLs through native methods.
 */
package com.sina.sinaauth;

public class Parameters {

    // SDK解析参数错误
    public static final int ERROR_CODE_CONTENT_ERROR = 100400;
    // SDK Server异常
    public static final int ERROR_CODE_SERVER_ERROR = 10500;
    // SDK JSON处理异常
    public static final int ERROR_CODE_JSON_ERROR = 11100;
    // 口袋未安装
    public static final int ERROR_CODE_NOT_POCKET = 10600;
    //发请求到口袋网络错误
    public static final int ERROR_CODE_HTTPCONNECT_ERROR = 11200;
    //服务端未返回数据
    public static final int ERROR_CODE_SERVER_NOT_DATA = 10800;

    //口袋版本过低
    public static final int ERROR_CODE_LOW_POCKET = 10900;

    //非法请求
    public static final int ERROR_CODE_PARMS_ERROR = 11000;
    //手机IMEI号为空
    public static final int ERROR_CODE_IMEI_ERROR = 11300;

    /**
     * Stored install-info value meaning no login is pending; any other value makes checkAuth add
     * action=reset.
     */
    public static final String DEFAULT_UNLOGIN = "-1";

    public static final String CALLUP_SCHEME = "sinainternalc://callup";

    public static final String ACTIVITY_NAME = "com.sina.merp.sub_activity.SsoBrowserActivity";

    public static final String SINA_POCKET_PACKAGE_NAME = "com.sina.merp";

    /**
     * Minimum versionCode that checkAuth requires before launching ACTIVITY_NAME.
     */
    public static final int SINA_POCKET_VERSION_CODE = 305;

    static {
        // Runs on first class initialisation, before any native getter. Reading the int and String
        // constants alone does not trigger it, because they are compile-time constants. A missing
        // library throws UnsatisfiedLinkError.
        System.loadLibrary("sinaauth");

    }

    /**
     * Implemented in the loaded native library; checkAuth and logOut fetch the key and IV before
     * each request.
     */
    public native static String getSecretKey();
    public native static String getHttpUrl();
    public native static String getSecretIv();
    public native static String getLogOutUrl();
}
