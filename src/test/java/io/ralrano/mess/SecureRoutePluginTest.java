/*
 * Drives the SecureRoute plugin through the bridge: config validation, the unconfigured, down and
 * up states, VPN consent, capabilities, and network info built from shadowed connectivity and
 * telephony services. @Before sets the VPN prepare result to null, so consent counts as already
 * given unless a test supplies an intent. consent() answers the consent screen for a pending up
 * call.
 */
package io.ralrano.mess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class SecureRoutePluginTest {
  /**
   * An INI-style config with one [Interface] and one [Peer] section that applyConfig is expected
   * to accept. Its endpoint is the loopback address.
   */
  static final String CONFIG = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
      + "Address = 10.0.0.2/32\n\n[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
      + "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";

  private WebSide web;

  @Before
  public void launch() {
    ShadowVpnService.setPrepareResult(null);
    web = WebSide.launch();
  }

  private String state() {
    // optString yields "" when status has no state field.
    return web.resolve("SecureRoute", "status", "{}").optString("state");
  }

  private void applyConfig() throws Exception {
    web.resolve("SecureRoute", "applyConfig", new JSONObject().put("config", CONFIG).toString());
  }

  @Test
  public void applyConfigKeepsOnlyAValidConfig() throws Exception {
    // A config that is empty, or whose key does not parse, is rejected, and the state stays
    // unconfigured.
    assertEquals("bad_config", web.reject("SecureRoute", "applyConfig", "{\"config\":\"\"}"));
    assertEquals("bad_config", web.reject("SecureRoute", "applyConfig", "{\"config\":\"[Interface]\\nPrivateKey = nope\\n\"}"));
    assertEquals("unconfigured", state());
    applyConfig();
    assertEquals("down", state());
  }

  @Test
  public void upNeedsAConfigAndTheVpnConsent() throws Exception {
    assertEquals("not_configured", web.reject("SecureRoute", "up", "{}"));
    applyConfig();
    // A non-null prepare result makes up start the consent screen for a result instead of
    // connecting at once.
    ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
    // A cancelled consent rejects up, and the tunnel stays down.
    assertEquals("vpn_permission_denied", consent(Activity.RESULT_CANCELED).getJSONObject("error").getString("message"));
    assertEquals("down", state());

    // lastHandshake is in whole seconds, so the check brackets it by seconds taken before and
    // after up.
    long before = System.currentTimeMillis() / 1000;
    JSONObject up = consent(Activity.RESULT_OK).getJSONObject("data");
    assertEquals("up", up.getString("state"));
    JSONObject status = web.resolve("SecureRoute", "status", "{}");
    assertEquals("up", status.getString("state"));
    long handshake = status.getLong("lastHandshake");
    assertTrue(handshake >= before && handshake <= System.currentTimeMillis() / 1000);
  }

  /** Calls up, answers the VPN consent screen with the result code and gives the reply. */
  private JSONObject consent(int resultCode) {
    String id = web.post("SecureRoute", "up", "{}");
    ShadowActivity activity = shadowOf(web.activity);
    ShadowActivity.IntentForResult asked = web.until(activity::getNextStartedActivityForResult);
    assertNotNull("no consent screen", asked);
    // The result code is delivered to the activity, and the pending up call is expected to settle
    // from it.
    activity.receiveResult(asked.intent, resultCode, null);
    return web.await(id);
  }

  @Test
  public void downAndForgetStopTheTunnelAndDropTheConfig() throws Exception {
    applyConfig();
    // With consent given in @Before, up resolves directly with state up.
    assertEquals("up", web.resolve("SecureRoute", "up", "{}").getString("state"));
    JSONObject down = web.resolve("SecureRoute", "down", "{}");
    assertEquals("down", down.getString("state"));
    // A tunnel that is down reports no lastHandshake.
    assertFalse(down.has("lastHandshake"));
    web.resolve("SecureRoute", "up", "{}");
    // forget works while the tunnel is up, goes straight to unconfigured and drops the config, so
    // a later up is refused.
    assertEquals("unconfigured", web.resolve("SecureRoute", "forget", "{}").getString("state"));
    assertEquals("unconfigured", state());
    assertEquals("not_configured", web.reject("SecureRoute", "up", "{}"));
  }

  @Test
  public void reportsSupportAndCapabilities() throws Exception {
    JSONObject supported = web.resolve("SecureRoute", "isSupported", "{}");
    assertTrue(supported.getBoolean("supported"));
    // isSupported also reports whether the Keystore is usable.
    assertTrue(supported.getBoolean("keystore"));
    JSONObject caps = web.resolve("SecureRoute", "capabilities", "{}");
    assertTrue(caps.getBoolean("splitTunnel"));
    // Of the four capabilities, only split tunnelling is reported as true.
    assertFalse(caps.getBoolean("killSwitch") || caps.getBoolean("alwaysOn") || caps.getBoolean("perAppRouting"));
  }

  @Test
  public void networkInfoFollowsTheActiveNetwork() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    Network net = cm.getActiveNetwork();
    shadowOf(tm).setNetworkOperator("26201");
    shadowOf(tm).setNetworkCountryIso("de");

    shadowOf(cm).setNetworkCapabilities(net, transport(NetworkCapabilities.TRANSPORT_CELLULAR));
    JSONObject cellular = web.resolve("SecureRoute", "networkInfo", "{}");
    assertEquals("cellular", cellular.getString("transport"));
    assertTrue(cellular.getString("networkKey").matches("[0-9a-f]{10}"));
    // The two-letter country "de" is reported upper-cased as "DE".
    assertEquals("DE", cellular.getString("countryCode"));
    assertTrue(cellular.getBoolean("available"));

    LinkProperties lp = new LinkProperties();
    lp.setInterfaceName("wlan0");
    // The Wi-Fi network gets an interface and a default route, so its key is computed from
    // different link details than the cellular one.
    lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1"), "wlan0"));
    shadowOf(cm).setLinkProperties(net, lp);
    shadowOf(cm).setNetworkCapabilities(net, transport(NetworkCapabilities.TRANSPORT_WIFI));
    // A three-letter country value such as "deu" yields no countryCode field at all.
    shadowOf(tm).setNetworkCountryIso("deu");
    JSONObject wifi = web.resolve("SecureRoute", "networkInfo", "{}");
    assertEquals("wifi", wifi.getString("transport"));
    assertTrue(wifi.getString("networkKey").matches("[0-9a-f]{10}"));
    // The key is 10 lowercase hex characters and differs between the two networks.
    assertFalse(wifi.getString("networkKey").equals(cellular.getString("networkKey")));
    assertFalse(wifi.has("countryCode"));

    // With no active network, transport is none, networkKey is absent and available is false.
    shadowOf(cm).setActiveNetworkInfo(null);
    JSONObject none = web.resolve("SecureRoute", "networkInfo", "{}");
    assertEquals("none", none.getString("transport"));
    assertNull(none.optString("networkKey", null));
    assertFalse(none.getBoolean("available"));
  }

  /**
   * Builds capabilities carrying a single transport type, used here for cellular and for Wi-Fi.
   */
  private static NetworkCapabilities transport(int type) {
    NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
    shadowOf(nc).addTransportType(type);
    return nc;
  }
}
