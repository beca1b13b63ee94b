package io.ralrano.mess;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import io.ralrano.mess.stubs.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Plays the app's web side: starts MainActivity, posts calls into the "androidBridge" interface
 * as Capacitor's JavaScript does, and collects what comes back through window.Capacitor.fromNative.
 */
final class WebSide {
  final MainActivity activity;
  /** Every reply and event, in the order the bridge sent them. */
  final List<JSONObject> received = new ArrayList<>();
  private final ShadowWebView web;
  private final MessageHandler bridge;
  private final ShadowLooper main = shadowOf(Looper.getMainLooper());
  private int nextId;

  private WebSide() {
    AndroidKeyStoreStandIn.install();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.getBridge().getWebView();
    web = shadowOf(webView);
    bridge = (MessageHandler) web.getJavascriptInterface("androidBridge");
    pump();
    received.clear();
  }

  static WebSide launch() {
    return new WebSide();
  }

  /** Posts a call and returns its callbackId. */
  String post(String pluginId, String methodName, String options) {
    String id = String.valueOf(++nextId);
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    return id;
  }

  /** Posts a call and waits briefly for its reply; null while it is pending. */
  JSONObject call(String pluginId, String methodName, String options) {
    return await(post(pluginId, methodName, options));
  }

  /** The data the call resolved with; fails on a reject or no reply. */
  JSONObject resolve(String pluginId, String methodName, String options) {
    JSONObject reply = call(pluginId, methodName, options);
    if (reply == null || !reply.optBoolean("success")) {
      throw new AssertionError(pluginId + "." + methodName + " gave " + reply);
    }
    return reply.optJSONObject("data") == null ? new JSONObject() : reply.optJSONObject("data");
  }

  /** The reject message of the call, or null when it resolved. */
  String reject(String pluginId, String methodName, String options) {
    JSONObject reply = call(pluginId, methodName, options);
    if (reply == null) throw new AssertionError(pluginId + "." + methodName + " is pending");
    return reply.optBoolean("success") ? null : reply.optJSONObject("error").optString("message");
  }

  /** Adds a listener as the web side does; its events come back under the returned callbackId. */
  String listen(String pluginId, String eventName) {
    return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
  }

  /** The data of each message sent so far under this callbackId. */
  List<JSONObject> events(String callbackId) {
    pump();
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject m : received) {
      if (callbackId.equals(m.optString("callbackId"))) out.add(m.optJSONObject("data"));
    }
    return out;
  }

  JSONObject await(String callbackId) {
    return until(() -> {
      for (JSONObject m : received) {
        if (callbackId.equals(m.optString("callbackId"))) return m;
      }
      return null;
    });
  }

  /** Runs the main looper for up to a second until the condition gives a value; null if it never does. */
  <T> T until(Supplier<T> condition) {
    long end = System.currentTimeMillis() + 1000;
    while (true) {
      pump();
      T value = condition.get();
      if (value != null || System.currentTimeMillis() >= end) return value;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Runs the main looper's due tasks, keeping each script the bridge evaluates. */
  void pump() {
    while (true) {
      take();
      if (main.isIdle()) return;
      main.runOneTask();
    }
  }

  private void take() {
    String js = web.getLastEvaluatedJavascript();
    if (js == null) return;
    String prefix = "window.Capacitor.fromNative(";
    if (js.startsWith(prefix)) {
      try {
        received.add(new JSONObject(js.substring(prefix.length(), js.length() - 1)));
      } catch (org.json.JSONException e) {
        throw new AssertionError(js, e);
      }
    }
    activity.getBridge().getWebView().evaluateJavascript(null, null);
  }
}
