/*
 * Checks AuthHandler's Pocket install check and how doResultIntent maps a result Intent to the
 * callback. Each callback method appends one line to answers, so the list shows the calls in
 * order. JUnit builds a new instance for each test, so the list starts empty each time.
 */
package com.sina.sinaauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AuthServer;
import standin.PocketApp;

@RunWith(RobolectricTestRunner.class)
public class AuthHandlerTest {

    private final List<String> answers = new ArrayList<>();

    private final AuthHandler.SinaAuthCallback callback = new AuthHandler.SinaAuthCallback() {
        @Override
        public void onAuthSuccess(int status, String info) {
            // reads the info, as an app does: it fails where the info could not be decrypted
            answers.add("success " + status + " " + info.trim());
        }

        @Override
        public void onAuthFail(int status, String msg) {
            answers.add("fail " + status + " " + msg);
        }

        @Override
        public void onAuthCancel() {
            answers.add("cancel");
        }
    };

    @Test
    public void pocketIsInstalledOnceItsPackageIs() {
        Application application = RuntimeEnvironment.getApplication();
        assertFalse(AuthHandler.isSinaPocketAppInstalled(application));
        PocketApp.install(application, 305);
        assertTrue(AuthHandler.isSinaPocketAppInstalled(application));
    }

    @Test
    public void resultCodesAreAnsweredByTheirCallback() throws Exception {
        AuthHandler handler = new AuthHandler();
        // The json extra is made with AuthServer.encrypt, which reads SINAAUTH_SECRET_KEY and
        // SINAAUTH_SECRET_IV from the environment. This test therefore passes only when those
        // match what AuthHandler decrypts with. Code 1 and a null intent are both expected to give
        // cancel.
        handler.doResultIntent(new Intent().putExtra("code", 0).putExtra("json", AuthServer.encrypt("{\"uid\":\"9\"}")), callback);
        handler.doResultIntent(new Intent().putExtra("code", 1), callback);
        handler.doResultIntent(new Intent().putExtra("code", 2), callback);
        handler.doResultIntent(null, callback);
        assertEquals(List.of("success 0 {\"uid\":\"9\"}", "cancel", "fail 2 授权失败", "cancel"), answers);
    }

    @Test
    public void infoThatCantBeReadIsAParameterError() {
        // Json that cannot be decrypted must reach onAuthFail with status 100400 and the
        // parameter-error message, not onAuthSuccess.
        new AuthHandler().doResultIntent(new Intent().putExtra("code", 0).putExtra("json", "not encrypted"), callback);
        assertEquals(List.of("fail 100400 参数解析错误"), answers);
    }
}
