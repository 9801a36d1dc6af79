/*
 * Drives MainActivity under Robolectric as the Dart side would. setUp starts AuthServer, builds
 * the activity and prepares the device. call() sends a MethodCall on CHANNEL through the
 * FlutterView with a ChannelResult to await. PocketApp.answer plays Pocket's reply to the SDK's
 * start of SsoBrowserActivity. Assertions then read what AuthServer last decrypted, the latest
 * dialog or toast, and the channel answers.
 */
package com.sina.auto.takeavideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.flutter.plugin.common.MethodCall;
import standin.AuthServer;
import standin.PocketApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must equal the name MainActivity registers its handler under. FlutterView.send looks the
     * handler up by this name, and a mismatch fails with a NullPointerException.
     */
    static final String CHANNEL = "auto.sina.com.cn/koudai";
    static final String IMEI = "860000000000001";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AuthServer.start();
        activity = Robolectric.setupActivity(MainActivity.class);
        // This runs after the activity is created, so onCreate sees none of it. The permission,
        // IMEI and Pocket are in place by the time each test sends a login.
        prepareDevice();
    }

    /** The device's part: READ_PHONE_STATE granted, an IMEI, and Pocket installed at version 305. */
    static void prepareDevice() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        PocketApp.install(application, 305);
    }

    /**
     * Sends without waiting. Tests that need the answer call await() on the returned result; the
     * others leave it unread.
     */
    private ChannelResult call(String method, Object arguments) {
        ChannelResult result = new ChannelResult();
        activity.getFlutterView().send(CHANNEL, new MethodCall(method, arguments), result);
        return result;
    }

    private static CharSequence dialogMessage() {
        // Runs the queued main-looper tasks first, so that a dialog shown from one of them exists
        // before it is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void startKeepsScreenOnAsksForPhoneStateAndAnswersTheChannel() throws Exception {
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("notImplemented", call("share", null).await());
    }

    @Test
    public void loginGoesThroughPocketThenAnswersTheApprovedUser() throws Exception {
        call("login", "{\"name\":\"li\"}");
        PocketApp.answer(activity, "200", "{\"uid\":\"7\"}");
        JSONObject sent = AuthServer.lastRequest;
        assertEquals("{\"name\":\"li\"}", sent.getString("identityInfo"));
        assertEquals("YOUR_APP_ID", sent.getString("appId"));
        assertEquals(IMEI + activity.getPackageName(), sent.getString("deviceId"));
        // The first login carries action reset. This makes AuthServer drop any earlier approval
        // for this device before it answers with an approval url.
        assertEquals("reset", sent.getString("action"));
        assertEquals("授权成功", dialogMessage());

        // The second login has no reset. It finds the device approved by Pocket's step above and
        // answers with the stored user info.
        assertEquals("success: {\"uid\":\"7\"}", call("login", "{\"name\":\"li\"}").await());
        assertFalse(AuthServer.lastRequest.has("action"));
    }

    @Test
    public void pocketsCancelShowsNothingAndItsRefusalShowsItsMessage() throws Exception {
        call("login", "{}");
        // With code 10201 no dialog appears, while code 300 shows the refusal message.
        PocketApp.answer(activity, "10201", null);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        call("login", "{}");
        PocketApp.answer(activity, "300", null);
        assertEquals("拒绝授权", dialogMessage());
    }

    @Test
    public void loginWithoutNetworkAsksForIt() {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        call("login", "{}");
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
    }
}
