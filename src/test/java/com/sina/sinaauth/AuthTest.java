/*
 * Tests Auth's login and logout against AuthServer and PocketApp. Each SDK callback completes a
 * CompletableFuture with a short text, and answer() or logOut() waits for it up to 10 seconds,
 * throwing TimeoutException when no callback came. setUp grants the phone-state permission and
 * sets a device id before building MainActivity, the activity that PocketApp.answer watches for
 * the SsoBrowserActivity start.
 */
package com.sina.sinaauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sina.auto.takeavideo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.AuthServer;
import standin.PocketApp;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AuthServer.start();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId("860000000000002");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Logs in as MainActivity does; the answer is "status" or "status information". */
    private static CompletableFuture<String> login() {
        // Returns without waiting, so a test can call PocketApp.answer while the login is still
        // waiting for Pocket.
        CompletableFuture<String> answer = new CompletableFuture<>();
        Auth.getInstance().checkAuth("YOUR_APP_ID", "{}", new Auth.Callback() {
            @Override
            public void onSuccess(int status, String information) {
                answer.complete(status + " " + information);
            }

            @Override
            public void onError(int status) {
                answer.complete(String.valueOf(status));
            }
        });
        return answer;
    }

    private static String answer(CompletableFuture<String> answer) throws Exception {
        return answer.get(10, TimeUnit.SECONDS);
    }

    /** Logs out through the SDK; the answer is "success status" or "error status". */
    public static String logOut(Context context) throws Exception {
        // Public and static so that MainActivityExample can log out the same way.
        CompletableFuture<String> answer = new CompletableFuture<>();
        Auth.getInstance().logOut(context, new Auth.LogOutCallback() {
            @Override
            public void onSuccess(int status) {
                answer.complete("success " + status);
            }

            @Override
            public void onError(int status) {
                answer.complete("error " + status);
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void loginNeedsPocketAtVersion305() throws Exception {
        // setUp installs no Pocket, so the first login fails with ERROR_CODE_NOT_POCKET. After
        // that, versionCode 304 gives ERROR_CODE_LOW_POCKET.
        assertEquals(String.valueOf(Parameters.ERROR_CODE_NOT_POCKET), answer(login()));
        PocketApp.install(application, 304);
        assertEquals(String.valueOf(Parameters.ERROR_CODE_LOW_POCKET), answer(login()));
    }

    @Test
    public void loginWithoutImeiIsRefused() throws Exception {
        // Withdraws the phone-state permission from the TelephonyManager shadow, so the IMEI
        // cannot be read.
        shadowOf(application.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals(String.valueOf(Parameters.ERROR_CODE_IMEI_ERROR), answer(login()));
    }

    @Test
    public void loginOfAnApprovedUserWithNoDataIsAnError() throws Exception {
        PocketApp.install(application, 305);
        // This first login only makes the SDK start SsoBrowserActivity, and its answer is never
        // read. Pocket approves the device with empty user info, so the second login gets code 200
        // from AuthServer with empty data.
        login();
        PocketApp.answer(activity, "200", "");
        assertEquals(String.valueOf(Parameters.ERROR_CODE_SERVER_NOT_DATA), answer(login()));
    }

    @Test
    public void logOutAnswersOnceForAnApprovedDeviceAndNeedsAnAppId() throws Exception {
        // With no login earlier in this test, logout is expected to fail with
        // ERROR_CODE_PARMS_ERROR.
        assertEquals("error " + Parameters.ERROR_CODE_PARMS_ERROR, logOut(activity));

        PocketApp.install(application, 305);
        login();
        PocketApp.answer(activity, "200", "{\"uid\":\"8\"}");
        assertEquals("success 200", logOut(activity));
        // AuthServer answers 204 when the device holds no approval. The first logout removed it,
        // so the second logout gets error 204.
        assertEquals("error 204", logOut(activity));
    }

    @Test
    public void hexdigestIsLowerCaseMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Auth.hexdigest("abc"));
    }
}
