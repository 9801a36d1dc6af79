// Stand-in for Flutter's MethodChannel: a named channel on a FlutterView, with its handler and result types.
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class MethodChannel {

    private final FlutterView messenger;
    private final String name;

    public MethodChannel(FlutterView messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
