/*
 * Checks whether the companion app is installed and turns a result intent carrying an int code and
 * an encrypted json extra into SinaAuthCallback calls. Auth's checkAuth uses only the static
 * installation check.
 */
package com.sina.sinaauth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AuthHandler {

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, leaving packageInfo null
     * and the result false.
     */
    public static boolean isSinaPocketAppInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(Parameters.SINA_POCKET_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null;
    }

    public void doResultIntent(Intent intent, SinaAuthCallback callback) {

        if (null != callback && null != intent) {

            Bundle intentBundle = intent.getExtras();
            if (null != intentBundle) {
                try {

                    // Bundle.getInt returns 0 when code is absent, which selects the success
                    // branch.
                    int code = intentBundle.getInt("code");
                    String json = intentBundle.getString("json");

                    //不同响应状态的处理
                    switch (code) {
                        // 0 means success with the decrypted json, 1 means cancel and 2 means
                        // failure; other codes produce no callback.
                        case 0:
                            callback.onAuthSuccess(code, Utils.decrypt(Parameters.getSecretKey(), json));
                            break;
                        case 1:
                            callback.onAuthCancel();
                            break;
                        case 2:
                            callback.onAuthFail(code, "授权失败");
                            break;
                    }

                } catch (Exception e) {
                    // Any exception, such as a decrypt failure, becomes onAuthFail with
                    // ERROR_CODE_CONTENT_ERROR (100400).
                    callback.onAuthFail(Parameters.ERROR_CODE_CONTENT_ERROR, "参数解析错误");
                }
            }
        }
        // A null intent is treated as a cancel.
        if (intent == null) {
            callback.onAuthCancel();
        }

    }

    // auth of sina callback
    public interface SinaAuthCallback {

        // success
        void onAuthSuccess(int status, String info);

        // fail
        void onAuthFail(int status, String msg);

        // cancel
        void onAuthCancel();

    }
}
