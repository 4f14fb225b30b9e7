/*
 * Relays local server state to an Activity. Static helpers, called by whatever runs the server,
 * broadcast a command code and an optional message limited to the app's own package. An instance
 * registered on the Activity turns each code back into a ServerListener call. Call register before
 * expecting callbacks and unRegister once when done; the listener may be set at any time and is
 * skipped while null.
 */
package com.dravanex.medical.server;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ServerManager extends BroadcastReceiver {
  private static final String ACTION = "com.yolanda.server.receiver";
  private static final String CMD_KEY = "CMD_KEY";
  private static final String MESSAGE_KEY = "MESSAGE_KEY";
  /**
   * Codes 1, 2 and 4 select the callback in onReceive; any other value, including the default 0
   * for a missing extra, is ignored.
   */
  private static final int CMD_VALUE_START = 1;
  private static final int CMD_VALUE_ERROR = 2;
  private static final int CMD_VALUE_STOP = 4;

  public interface ServerListener {
    void onServerStart(String hostAddress);

    void onServerError(String errorMessage);

    void onServerStop();
  }

  private Activity mActivity;
  private ServerListener serverListener;


  public ServerManager(Activity activity) {
    this.mActivity = activity;
  }

  public static void startServer(Context context) {
    Intent intent = new Intent();
    // The intent carries no extras; starting is handed to the work queue of LocalServerService.
    LocalServerService.enqueueWork(context , intent);
  }

  public static void stopServer(Context context) {
  }

  public static void onServerStart(Context context, String hostAddress) {
    sendBroadcast(context, CMD_VALUE_START, hostAddress);
  }

  public static void onServerError(Context context, String errorMessage) {
    sendBroadcast(context, CMD_VALUE_ERROR, errorMessage);
  }

  public static void onServerStop(Context context) {
    sendBroadcast(context, CMD_VALUE_STOP);
  }

  private static void sendBroadcast(Context context, int status) {
     sendBroadcast(context, status, null);
  }

  private static void sendBroadcast(Context context, int status, String message) {
    Intent intent = new Intent(ACTION);
    // Setting the package keeps the broadcast inside this app, which matches the not-exported
    // registration on newer platforms.
    intent.setPackage(context.getPackageName());
    intent.putExtra(CMD_KEY, status);
    intent.putExtra(MESSAGE_KEY, message);
    context.sendBroadcast(intent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!ACTION.equals(intent.getAction())) {
      return;
    }
    int cmd = intent.getIntExtra(CMD_KEY, 0);
    switch (cmd) {
      case CMD_VALUE_START: {
        String hostAddress = intent.getStringExtra(MESSAGE_KEY);
        if (serverListener != null) {
          serverListener.onServerStart(hostAddress);
        }
        break;
      }

      case CMD_VALUE_ERROR: {
        String errorMessage = intent.getStringExtra(MESSAGE_KEY);
        if (serverListener != null) {
          serverListener.onServerError(errorMessage);
        }
        break;
      }

      case CMD_VALUE_STOP: {
        if (serverListener != null) {
          serverListener.onServerStop();
        }
        break;
      }
    }
  }

  public void register() {
    IntentFilter filter = new IntentFilter(ACTION);
    // From API 33 the flag RECEIVER_NOT_EXPORTED can be passed, so broadcasts from other apps are
    // refused; older versions take the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      mActivity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      mActivity.registerReceiver(this, filter);
    }
  }

  public void setServerListener(ServerListener serverListener) {
    this.serverListener = serverListener;
  }

  public void unRegister() {
    // Throws IllegalArgumentException if this receiver is not currently registered on the
    // Activity.
    mActivity.unregisterReceiver(this);
  }

}
