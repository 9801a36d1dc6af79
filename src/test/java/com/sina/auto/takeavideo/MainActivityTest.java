package com.sina.auto.takeavideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String CHANNEL = "auto.sina.com.cn/koudai";

    @Test
    public void startKeepsScreenOnAsksForPhoneStateAndAnswersTheChannel() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        ChannelResult result = new ChannelResult();
        activity.getFlutterView().send(CHANNEL, new MethodCall("share", null), result);
        assertEquals("notImplemented", result.await());
    }
}
