/*
 * Runs the login and logout round trips of the auth SDK. checkAuth checks connectivity and
 * parameters and builds a JSON object of request fields. It AES-encrypts that JSON with a natively
 * supplied key and IV and posts it as the single form field appInfo. The decrypted reply yields
 * data, an error code, or a hand-off to the companion app, which is started for result with
 * request code 500. That app's answer returns through handleIntent, which decrypts the code extra
 * and calls the IKDAPIEventHandler. init and setActivity must run first, since the static context
 * and activity are shared by every instance.
 */
package com.sina.sinaauth;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {

    // ask permission code
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 10001;


    /**
     * Set from Parameters at the start of each request and read again in the response callback to
     * decrypt the reply and encrypt the forwarded url.
     */
    private String PASSWORD;

    /**
     * Initialisation vector paired with PASSWORD in every AesEncryptionUtil call in this class.
     */
    private String IV;


    /**
     * Busy flag shared by all instances: checkAuth clears it just before posting and both HTTP
     * callbacks set it again. While a request is in flight, a second checkAuth returns at once
     * without calling its callback.
     */
    public static boolean auth = true;

    /**
     * Queried after a 201 or 202 reply; a query that yields no rows, or fails, sends the user to
     * CALLUP_SCHEME.
     */
    private static final Uri URI = Uri.parse("content://com.sinapocket.contentprovider");

    /**
     * Static, so the context given to init is seen by every instance; the network check and
     * getIMEI read it, so init must have run.
     */
    private static Context context;

    private static Auth instance;

    /**
     * Activity used for permission requests, content queries and startActivityForResult; filled by
     * setActivity.
     */
    private static Activity aty;


    /**
     * 单例
     *
     * @return
     */
    public static Auth getInstance() {
        // Created lazily on first call. Only PASSWORD and IV live on the instance; all other state
        // is static, so fresh instances share it.
        if (instance == null) {
            instance = new Auth();
        }
        return instance;
    }


    /**
     * 初始化context
     *
     * @param c
     */
    public void init(Context c) {
        // Stored statically; MainActivity passes the application context here.
        context = c;
    }

    /**
     * 权限申请
     */
    private void requestPermission() {
        // do we have the permission?
        if (ContextCompat.checkSelfPermission(Auth.aty, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // we need to request the permission
            ActivityCompat.requestPermissions(Auth.aty, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }

    /**
     * Stores the activity statically and, for a non-null one, asks for READ_PHONE_STATE if it is
     * not yet granted. The request is asynchronous, so an immediate checkAuth may still see
     * getIMEI return "not_available".
     */
    public void setActivity(Activity activity) {
        Auth.aty = activity;
        // request the phone state permission when an activity is set
        if (activity != null) {
            requestPermission();
        }
    }


    /**
     * 主方法
     *
     * @param appId
     * @param appInfo
     */
    public void checkAuth(String appId, String appInfo, final Callback callback) {
        // Returns silently while another checkAuth is in flight.
        if (!auth) {
            return;
        }
        // With no active or available network, only a toast is shown and the callback is not
        // invoked.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo == null || !networkinfo.isAvailable()) {
            Toast.makeText(context, "请检查网络连接", Toast.LENGTH_LONG).show();
            return;
        }
        // A null appId, or setActivity not yet called, is reported as ERROR_CODE_PARMS_ERROR
        // (11000).
        if (aty == null || context == null || appId == null) {
            callback.onError(Parameters.ERROR_CODE_PARMS_ERROR);
            return;
        }

        // logOut reads the app id back through Utils.getShareAppIdInfo and fails when it is empty.
        Utils.setShareAppIdInfo(context, appId);

        // Key and IV are fetched again on each call and kept in fields because the response
        // callback reuses them.
        PASSWORD = Parameters.getSecretKey();
        IV = Parameters.getSecretIv();

        String url = Parameters.getHttpUrl();

        // Without READ_PHONE_STATE, getIMEI returns "not_available" and the call ends with
        // ERROR_CODE_IMEI_ERROR (11300).
        String imei = getIMEI();

        if (TextUtils.equals(imei, "not_available")) {
            callback.onError(Parameters.ERROR_CODE_IMEI_ERROR);
            return;
        }

        // A TreeMap visits keys in ascending order: action, appId, deviceId, identityInfo, key,
        // time.
        TreeMap<String, String> httpparams = new TreeMap<>();
        httpparams.put("identityInfo", appInfo);
        httpparams.put("appId", appId);
        // IMEI followed directly by this process name, with no separator; if no process matches,
        // only the IMEI remains.
        httpparams.put("deviceId", imei + getAppProcessName(context));
        // look only once
        httpparams.put("time", String.valueOf(System.currentTimeMillis()));
        // A random 32-character hex nonce: the 36-character UUID string with its four hyphens
        // removed.
        httpparams.put("key", UUID.randomUUID().toString().replace("-", ""));

        // Adds action=reset unless the stored install info equals DEFAULT_UNLOGIN ("-1");
        // handleIntent sets it to that value on each companion-app reply.
        if (!Utils.getShareInstallInfo(context).equals(Parameters.DEFAULT_UNLOGIN)) {
            httpparams.put("action", "reset");
        }

        JSONObject jsonObject = new JSONObject();

        Set<String> keySet = httpparams.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = httpparams.get(key);

            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning here happens before the busy flag is cleared, so later calls are not
                // blocked.
                callback.onError(Parameters.ERROR_CODE_JSON_ERROR);
                return;
            }
        }

        // Cleared only when the request is about to be sent, so every earlier return leaves later
        // calls unblocked.
        auth = false;
        TreeMap<String, String> treeMap = new TreeMap<>();
        // The whole JSON is AES-encrypted and sent as the single form field appInfo.
        treeMap.put("appInfo", AesEncryptionUtil.encrypt(jsonObject.toString(), PASSWORD, IV));
        // OkHttp runs these callbacks on its own worker thread, not the UI thread, so callback
        // methods are called from there.
        OkHttpUtils.doPost(url, treeMap, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                auth = true;
                callback.onError(Parameters.ERROR_CODE_HTTPCONNECT_ERROR);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Restored before the body is parsed, so any outcome below, including an
                // exception, leaves checkAuth usable again.
                auth = true;
                String body = response.body().string();
                try {
                    if (body != null) {
                        // The reply body is AES ciphertext under the same key and IV and must
                        // decrypt to JSON with string fields code and data.
                        body = AesEncryptionUtil.decrypt(body, PASSWORD, IV);
                        JSONObject object = new JSONObject(body);
                        String code = object.optString("code");
                        final String data = object.optString("data");
                        // optString yields "" when code is missing; that falls to the last branch,
                        // where parseInt throws into the catch.
                        if (code.equals("200")) {
                            //获取登录信息
                            String shareuserInfo = Utils.getShareUserInfo(context);
                            shareuserInfo = Utils.decrypt(Parameters.getSecretKey(), shareuserInfo);
                            // A 200 reply with empty data is reported as
                            // ERROR_CODE_SERVER_NOT_DATA (10800).
                            if (!data.equals("")) {
                                callback.onSuccess(200, data);
                            } else {
                                callback.onError(Parameters.ERROR_CODE_SERVER_NOT_DATA);
                            }
                        } else if (code.equals("201") || code.equals("202")) {
                            if (AuthHandler.isSinaPocketAppInstalled(context)) {

                                // A null cursor makes getCount throw, which takes the same path as
                                // a failed query.
                                Cursor cursor = aty.getContentResolver().query(URI, null, null, null, null);
                                try {
                                    if (cursor.getCount() == 0) {
                                        // 后台
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Parameters.CALLUP_SCHEME));
                                            aty.startActivityForResult(intent, 500);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                } catch (Exception e) {
                                    try {
                                        // 后台
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Parameters.CALLUP_SCHEME));
                                        aty.startActivityForResult(intent, 500);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }

                                }
                                // Reached on every path, so the version check below runs even
                                // after the scheme launch.
                                if (cursor != null) cursor.close();

                                //检查口袋版本
                                int version = 0;
                                PackageManager manager = context.getPackageManager();
                                List<PackageInfo> pkgList = manager.getInstalledPackages(0);
                                // Scans all installed packages for the companion package name;
                                // version stays 0 when it is absent.
                                for (int i = 0; i < pkgList.size(); i++) {
                                    PackageInfo packageInfo = pkgList.get(i);
                                    if (packageInfo.packageName.equals(Parameters.SINA_POCKET_PACKAGE_NAME)) {
                                        version = packageInfo.versionCode;
                                    }

                                }
                                // Example: versionCode 304 yields ERROR_CODE_LOW_POCKET (10900),
                                // while 305 or higher starts Parameters.ACTIVITY_NAME for result.
                                if (version != 0 && version >= Parameters.SINA_POCKET_VERSION_CODE) {
                                    Intent intent = new Intent();
                                    intent.setClassName(Parameters.SINA_POCKET_PACKAGE_NAME, Parameters.ACTIVITY_NAME);
                                    // The server's url field is Base64 text. It is decoded with
                                    // the platform default charset, then re-encrypted with the
                                    // same key and IV before being passed as the url extra.
                                    String encrypt = new String(Base64.decode(object.optString("url"), Base64.DEFAULT));
                                    String url = AesEncryptionUtil.encrypt(encrypt, PASSWORD, IV);
                                    intent.putExtra("url", url);
                                    // The companion app's reply arrives in the host's
                                    // onActivityResult, which must pass it on to handleIntent.
                                    aty.startActivityForResult(intent, 500);
                                } else {
                                    callback.onError(Parameters.ERROR_CODE_LOW_POCKET);
                                }

                            } else {
                                callback.onError(Parameters.ERROR_CODE_NOT_POCKET);
                            }

                        } else {
                            // Any other code is forwarded as an int; a non-numeric code throws and
                            // is reported as ERROR_CODE_SERVER_ERROR below.
                            callback.onError(Integer.parseInt(code));
                        }

                    } else {
                        callback.onError(Parameters.ERROR_CODE_SERVER_ERROR);
                    }
                } catch (Exception e) {
                    // Decrypt, parse and lookup failures all land here: the callback gets
                    // ERROR_CODE_SERVER_ERROR (10500), and the CALLUP_SCHEME activity is launched
                    // as well.
                    callback.onError(Parameters.ERROR_CODE_SERVER_ERROR);
                    try {
                        // 后台
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Parameters.CALLUP_SCHEME));
                        aty.startActivityForResult(intent, 500);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * Follows the same steps as checkAuth for logout, but it uses the passed context, has no busy
     * flag, and sends no identityInfo or action.
     */
    public void logOut(Context context, final LogOutCallback callback) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo == null || !networkinfo.isAvailable()) {
            Toast.makeText(context, "请检查网络连接", Toast.LENGTH_LONG).show();
            return;
        }
        String appId = Utils.getShareAppIdInfo(context);
        // An empty stored app id ends the call with ERROR_CODE_PARMS_ERROR.
        if (context == null || appId.equals(""))
        {
            callback.onError(Parameters.ERROR_CODE_PARMS_ERROR);
            return;
        }

        PASSWORD = Parameters.getSecretKey();
        IV = Parameters.getSecretIv();

        String url = Parameters.getLogOutUrl();

        String imei = getIMEI();

        if (TextUtils.equals(imei, "not_available")) {
            callback.onError(Parameters.ERROR_CODE_IMEI_ERROR);
            return;
        }

        TreeMap<String, String> httpparams = new TreeMap<>();
        httpparams.put("appId", appId);
        httpparams.put("deviceId", imei + getAppProcessName(context));
        // look only once
        httpparams.put("time", String.valueOf(System.currentTimeMillis()));
        httpparams.put("key", UUID.randomUUID().toString().replace("-", ""));

        JSONObject jsonObject = new JSONObject();

        Set<String> keySet = httpparams.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = httpparams.get(key);

            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(Parameters.ERROR_CODE_JSON_ERROR);
                return;
            }
        }

        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.put("appInfo", AesEncryptionUtil.encrypt(jsonObject.toString(), PASSWORD, IV));
        // As in checkAuth, these callbacks run on OkHttp's worker thread.
        OkHttpUtils.doPost(url, treeMap, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                callback.onError(Parameters.ERROR_CODE_HTTPCONNECT_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    if (body != null) {
                        body = AesEncryptionUtil.decrypt(body, PASSWORD, IV);
                        JSONObject object = new JSONObject(body);
                        String code = object.optString("code");
                        // 200 is reported to onSuccess and any other numeric code to onError; a
                        // missing or non-numeric code becomes ERROR_CODE_SERVER_ERROR through the
                        // catch.
                        if (code.equals("200")) {
                            callback.onSuccess(Integer.parseInt(code));
                        } else {
                            int errorCode = Integer.parseInt(code);
                            callback.onError(errorCode);
                        }

                    } else {
                        callback.onError(Parameters.ERROR_CODE_SERVER_ERROR);
                    }
                } catch (Exception e) {
                    callback.onError(Parameters.ERROR_CODE_SERVER_ERROR);
                }
            }
        });

    }


    /**
     * Result hooks for logOut; onSuccess receives 200.
     */
    public abstract static class LogOutCallback {

        public abstract void onSuccess(int status);

        public abstract void onError(int status);
    }

    /**
     * Result hooks for checkAuth; on success, information is the decrypted server data.
     */
    public abstract static class Callback {

        public abstract void onSuccess(int status, String information);

        public abstract void onError(int status);
    }


    /**
     * 获取进程名称
     * @param context
     * @return
     */
    public static String getAppProcessName(Context context) {
        // Matches this process id against the running app processes and returns "" if none
        // matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    /**
     * MD5摘要
     * @param password
     * @return
     */
    public static String hexdigest(String password) {
        // Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or
        // null if MD5 is unavailable.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(password.getBytes());
            return getHashString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two hex digits, and masking with 0xf drops sign-extended bits, so
        // (byte)0xA3 gives "a" then "3". MD5's 16 bytes give 32 characters.
        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }

    /**
     * IMEI号
     *
     * @return
     */
    public String getIMEI() {
        // Any failure, such as a missing permission, and a null device id both yield
        // "not_available", which checkAuth and logOut turn into ERROR_CODE_IMEI_ERROR.
        String imei;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // 这里记得要判空
            imei = telephonyManager.getDeviceId();
            imei = imei == null ? "not_available" : imei;
        } catch (Exception e) {
            imei = "not_available";
        }
        return imei;
    }

    /**
     * 接收口袋的回调
     *
     * @param intent
     * @param kdapi
     */
    public void handleIntent(Intent intent, IKDAPIEventHandler kdapi) {
        // The code extra is decrypted with the native key, and its value picks which kdapi method
        // runs.
        int code;
        // A null intent, missing extras or a failed decryption throws and is swallowed, so kdapi
        // gets no call at all.
        try {
            String shareuserInfo;
            // Done before parsing, so even an unreadable reply clears the stored state that makes
            // checkAuth add action=reset.
            Utils.setShareInstallInfo(context, Parameters.DEFAULT_UNLOGIN);
            String str = intent.getExtras().getString("code");
            // A decrypted "200" means success: arge1 is decrypted, passed to onSuccess, then
            // stored as user info.
            if (Utils.decrypt(Parameters.getSecretKey(), str).equals("200")) {
                str = intent.getExtras().getString("arge1");
                code = 200;
                kdapi.onSuccess(code, Utils.decrypt(Parameters.getSecretKey(), str));

                shareuserInfo = Utils.decrypt(Parameters.getSecretKey(), str);
                Utils.setShareUserInfo(context, shareuserInfo);

            } else if (Utils.decrypt(Parameters.getSecretKey(), str).equals("10201")) {
                // A decrypted "10201" is treated as cancellation.
                kdapi.onCancel();
            } else {
                // Any other decrypted value must parse as an integer; otherwise the exception is
                // swallowed.
                code = Integer.parseInt(Utils.decrypt(Parameters.getSecretKey(), str));
                kdapi.onError(code);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives the outcome of handleIntent; MainActivity implements it and shows success and
     * errors as dialogs.
     */
    public static interface IKDAPIEventHandler {


        public abstract void onSuccess(int status, String info);

        public abstract void onError(int status);

        public abstract void onCancel();

    }
}
