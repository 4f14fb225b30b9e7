/*
 * Lets web pages exchange named events through the bridge: addListener stores one callback per
 * event name, emitEvent posts an in-process local broadcast carrying the name and optional data
 * serialized to JSON text, and the receiver looks the name up and answers the stored callback with
 * the parsed object. Events are delivered only between registerReceiver and unregisterReceiver.
 * Every registered instance in the process receives each broadcast, but each answers only from its
 * own map. requestEvent sends a separate broadcast that carries just a boolean flag.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBCallback;
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBMap;
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JSBridgeMethod;
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsObject;
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsStaticModule;
import com.dravanex.medical.jsbridge.dravanex.jsbridge.H5ErrorConst;

import java.util.HashMap;
import java.util.Map;

public class EventModule extends JsStaticModule {

  public static final String ACTION_JSBRIDGE_EVENT = "com.dravanex.qnlus.action_jsbridge_event";
  public static final String EXTRA_JSBRIDGE_EVENT_NAME =
      "com.dravanex.qnlus.extra_jsbridge_event_name";
  public static final String EXTRA_JSBRIDGE_EVENT_DATA =
      "com.dravanex.qnlus.extra_jsbridge_event_data";
  private Context context;
  /**
   * Keyed by event name, so adding a listener for a name already present replaces the earlier
   * callback and each name has at most one.
   */
  private Map<String, JBCallback> eventListeners = new HashMap<String, JBCallback>();
  /**
   * Runs on the main thread because local broadcasts are delivered through the main looper. Events
   * whose name has no listener are dropped. Data that is not a JSON object makes toFormat throw;
   * the error is logged and the callback is skipped.
   */
  private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      try {
        String eventName = intent.getStringExtra(EXTRA_JSBRIDGE_EVENT_NAME);
        final JBCallback fn = eventListeners.get(eventName);
        if (fn == null) {
          return;
        }
        String data = intent.getStringExtra(EXTRA_JSBRIDGE_EVENT_DATA);
        if (data == null) {
          responseOK(fn);
        } else {
          responseOK(fn, toFormat(data));
        }
      } catch (Exception e) {
        e.printStackTrace();
        Log.e("EventModule" , e.toString());
      }
    }
  };

  public EventModule(Context context) {
    this.context = context;
  }

  @JSBridgeMethod
  public void addListener(JBMap args, JBCallback success, JBCallback callback) {
    try {
      String eventName = args.getString("event_name");
      JBCallback fn = args.getCallback("fn");
      // A null name would throw on isEmpty and fall into the catch below, giving the same argument
      // error.
      if (eventName.isEmpty() || fn == null) {
        responseError(success, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        return;
      }
      eventListeners.put(eventName, fn);
      responseOK(success);
    } catch (Exception e) {
      e.printStackTrace();
      responseError(success, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
    }
  }

  @JSBridgeMethod
  public void emitEvent(JBMap args, JBCallback success, JBCallback callback) {
    String eventName = args.getString("event_name");
    JsObject data = args.getJBMap("data");
    if (TextUtils.isEmpty(eventName)) {
      responseError(success, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
      return;
    }
    Intent intent = new Intent();
    intent.setAction(ACTION_JSBRIDGE_EVENT);
    intent.putExtra(EXTRA_JSBRIDGE_EVENT_NAME, eventName);
    if (data != null) {
      intent.putExtra(EXTRA_JSBRIDGE_EVENT_DATA, data.convertJS());
    }
    // Local broadcasts are queued, so success is reported to the caller before any listener has
    // been answered.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    responseOK(success);
  }

  public void registerReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_JSBRIDGE_EVENT);
    LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, filter);
  }

  @JSBridgeMethod
  public void removeListener(JBMap args, JBCallback success, JBCallback callback) {
    String eventName = args.getString("event_name");
    if (TextUtils.isEmpty(eventName)) {
      responseError(success, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
      return;
    }
    eventListeners.remove(eventName);
    responseOK(success);
  }

  /**
   * 发送请求事件广播，携带是否屏蔽的标志(isForbid)
   */
  @JSBridgeMethod
  public void requestEvent(JBMap args, final JBCallback success, JBCallback callback) {
    try {
      // If reading the flag throws, the catch reports an argument error and nothing is broadcast.
      boolean isForbid = args.getBoolean("isForbid");
      Intent intent = new Intent("action_request_event");
      intent.putExtra("extra_is_forbid", isForbid);
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
      responseOK(success);
    } catch (Exception e) {
      responseError(success, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
    }
  }

  public JsonObject toFormat(String responseData) {
    // For example the text {"a":1} becomes a one-key object, while an array or a bare value makes
    // getAsJsonObject throw.
    return new JsonParser().parse(responseData).getAsJsonObject();
  }

  public void unregisterReceiver() {
    // Pairs with registerReceiver. Listeners stay in the map, so events flow to them again if the
    // receiver is registered again.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
  }
}
