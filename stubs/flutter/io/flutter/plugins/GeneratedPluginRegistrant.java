// Stand-in for the file that Flutter's tool writes for an app with no plugins: there is nothing to register.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterActivity registry) {
    }
}
