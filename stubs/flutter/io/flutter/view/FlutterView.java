// Stand-in for the Flutter engine's FlutterView: it draws nothing; it keeps each channel's handler,
// and send() delivers a method call from the Dart side to the handler of its channel.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterView extends View {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        handlers.get(channel).onMethodCall(call, result);
    }
}
