package io.ralrano.mess;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric, driven by a calls file (-Dcalls=...): on a phone set up for
 * the app (Bluetooth on, permissions granted, VPN consent given), it posts each call into the
 * bridge as the web side does and prints every reply and event, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
  @Test
  public void play() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowVpnService.setPrepareResult(null);

    WebSide web = WebSide.launch();
    JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
        StandardCharsets.UTF_8));
    int shown = 0;
    for (int i = 0; i < calls.length(); i++) {
      JSONObject c = calls.getJSONObject(i);
      JSONObject options = c.optJSONObject("options") == null ? new JSONObject() : c.getJSONObject("options");
      String name = c.getString("pluginId") + "." + c.getString("methodName");
      System.out.println("-> " + name + " " + options);
      String id = web.post(c.getString("pluginId"), c.getString("methodName"), options.toString());
      boolean answered = "addListener".equals(c.getString("methodName")) || web.await(id) != null;
      for (; shown < web.received.size(); shown++) System.out.println("<- " + web.received.get(shown));
      if (!answered) System.out.println(".. " + name + " is pending");
    }
  }
}
