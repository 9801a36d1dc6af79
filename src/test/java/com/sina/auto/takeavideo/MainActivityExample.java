package com.sina.auto.takeavideo;

import static org.robolectric.Shadows.shadowOf;

import com.sina.sinaauth.AuthTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import io.flutter.plugin.common.MethodCall;
import standin.AuthServer;
import standin.PocketApp;

/**
 * The start: runs the app as a user would, with the login body given as -Dbody (see README):
 * login (Pocket approves), login again, log out, printing what comes back at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {

    @Test
    public void run() throws Exception {
        String body = System.getProperty("body", "{\"name\":\"li\"}");
        AuthServer.start();
        MainActivityTest.prepareDevice();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        System.out.println("login " + body + ": the server asks for Pocket, which approves the user");
        activity.getFlutterView().send(MainActivityTest.CHANNEL, new MethodCall("login", body), new ChannelResult());
        PocketApp.answer(activity, "200", body);
        ShadowLooper.idleMainLooper();
        System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ChannelResult again = new ChannelResult();
        activity.getFlutterView().send(MainActivityTest.CHANNEL, new MethodCall("login", body), again);
        System.out.println("login again: " + again.await());

        System.out.println("log out: " + AuthTest.logOut(activity));
    }
}
