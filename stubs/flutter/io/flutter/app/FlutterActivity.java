// Stand-in for the Flutter engine's FlutterActivity (the engine is a host program and is not served here):
// an Activity whose screen is its FlutterView.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity {

    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getFlutterView());
    }

    public FlutterView getFlutterView() {
        if (flutterView == null) {
            flutterView = new FlutterView(this);
        }
        return flutterView;
    }
}
