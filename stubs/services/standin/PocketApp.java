// Stand-in for the Pocket app (package com.sina.merp), another program: it is installed into Robolectric's
// PackageManager, and answers the SDK's start of its SsoBrowserActivity as Pocket does, approving the device
// at the auth server through the url it is handed.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class PocketApp {

    public static final String PACKAGE = "com.sina.merp";
    public static final String SSO_ACTIVITY = "com.sina.merp.sub_activity.SsoBrowserActivity";

    public static void install(Context context, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Waits up to 10 seconds for the activity to start SsoBrowserActivity, and answers it with code:
     * "200" opens the url it was handed with userInfo (approving the device) and hands back the user info
     * as arge1; any other code (the user cancelled, refused, …) is handed back alone. Both are encrypted.
     */
    public static void answer(Activity activity, String code, String userInfo) throws Exception {
        Intent sso = null;
        long end = System.currentTimeMillis() + 10_000;
        while (sso == null) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("SsoBrowserActivity was not started");
                }
                Thread.sleep(20);
            } else if (started.intent.getComponent() != null
                    && SSO_ACTIVITY.equals(started.intent.getComponent().getClassName())) {
                sso = started.intent;
            }
        }
        Intent result = new Intent().putExtra("code", AuthServer.encrypt(code));
        if ("200".equals(code)) {
            Request approval = new Request.Builder().url(AuthServer.decrypt(sso.getStringExtra("url")))
                    .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), userInfo)).build();
            new OkHttpClient().newCall(approval).execute().close();
            result.putExtra("arge1", AuthServer.encrypt(userInfo));
        }
        shadowOf(activity).receiveResult(sso, Activity.RESULT_OK, result);
    }
}
