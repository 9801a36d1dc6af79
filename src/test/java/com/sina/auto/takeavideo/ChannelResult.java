package com.sina.auto.takeavideo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.MethodChannel;

/** What the Dart side gets back from a channel call: "success: …", "error: …" or "notImplemented". */
class ChannelResult implements MethodChannel.Result {

    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile String answer;

    @Override
    public void success(Object result) {
        answer("success: " + result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer("error: " + errorCode);
    }

    @Override
    public void notImplemented() {
        answer("notImplemented");
    }

    private void answer(String text) {
        answer = text;
        answered.countDown();
    }

    /** The answer, waiting up to 10 seconds for it; null if none came. */
    String await() throws InterruptedException {
        answered.await(10, TimeUnit.SECONDS);
        return answer;
    }
}
