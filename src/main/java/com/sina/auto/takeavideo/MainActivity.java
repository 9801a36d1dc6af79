/*
 * Hosts the Flutter UI and bridges its "login" method-channel call to the auth SDK. onCreate
 * registers plugins, keeps the screen on, hands this activity and the application context to Auth,
 * and then installs the channel handler. That handler forwards the call's string argument to
 * checkAuth and completes the Flutter result with the returned info or a generic error. When the
 * companion app answers, onActivityResult passes the intent to handleIntent with this activity as
 * the IKDAPIEventHandler, so onSuccess, onError and onCancel here report that outcome.
 */
package com.sina.auto.takeavideo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.sina.sinaauth.Auth;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity implements Auth.IKDAPIEventHandler {


  /**
   * Must match the channel name used on the Dart side, or calls never reach this handler.
   */
  private static final String CHANNEL = "auto.sina.com.cn/koudai";
  //口袋APPKEY
  private static final String APPID = "YOUR_APP_ID";


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GeneratedPluginRegistrant.registerWith(this);

    //口袋登录
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Auth keeps the activity and context in static fields, so setting them on throwaway instances
    // still configures the object getInstance returns. Both must be set before any login, because
    // checkAuth reports a parameter error without them. setActivity also asks for
    // READ_PHONE_STATE, which getIMEI needs.
    new Auth().setActivity(this);
    new Auth().init(getApplicationContext());

    new MethodChannel(getFlutterView(), CHANNEL).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
      @Override
      public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (call.method.equals("login")) {
          // The cast requires the Dart side to pass a string or null; the value becomes
          // identityInfo in the request.
          String body = (String) call.arguments;
          Auth.getInstance().checkAuth(APPID, body, new Auth.Callback() {
            @Override
            public void onSuccess(int status, String info) {
              // Reached only when the server answers 200 with non-empty data; info is that data
              // string.
              result.success(info);
            }

            @Override
            public void onError(int status) {
              // Every SDK failure is collapsed into the same error, and the numeric status is not
              // forwarded to Dart.
              result.error("error","err",null);
            }
          });
        } else {
          result.notImplemented();
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every activity result is routed here, whatever its request code; checkAuth starts the
    // companion app with request code 500.
    new Auth().handleIntent(data, this);
  }

  @Override
  public void onSuccess(int status, String info) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage("授权成功")
                .setPositiveButton("确定",null)
                .show();
      }
    });
  }

  @Override
  public void onError(final int code) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String msg = "";
        // Any code not listed here leaves msg empty, so the dialog shows no text.
        switch (code) {
          case 201:
            msg = "未授权";
            break;
          case 202:
            msg = "授权已过期";
            break;
          case 203:
            msg = "app未注册";
            break;
          case 204:
            msg = "未授权不能注销";
            break;
          case 300:
            msg = "拒绝授权";
            break;
          case 500:
            msg = "参数不能为空";
            break;
          case 501:
            msg = "参数不是json格式";
            break;
          case 502:
            msg = "参数不能为空";
            break;
          case 503:
            msg = "数据库错误";
            break;
          case 20000:
            msg = "入参不合法";
            break;
          case 20100:
            msg = "网络错误";
            break;
          case 20200:
            msg = "服务器错误";
            break;
          case 20300:
            msg = "可能没点确认跳转或者没装口袋";
            break;
          case 20400:
            msg = "跳口袋后没操作就回来了";
            break;
          case 29999:
            msg = "未知错误";
            break;
          default:
            break;
        }

        new AlertDialog.Builder(MainActivity.this)
                .setMessage(msg)
                .setPositiveButton("确定",null)
                .show();
      }
    });
  }

  @Override
  public void onCancel() {
    // A decrypted "10201" reply from the companion app ends here with no visible feedback.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

}
