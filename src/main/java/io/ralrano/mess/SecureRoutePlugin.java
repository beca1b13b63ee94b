/*
 * Exposes an on-device WireGuard tunnel to the JavaScript layer as a Capacitor plugin. applyConfig
 * checks that a config string parses, then stores the raw text in MessKeystore. up asks for VPN
 * consent when the system requires it; bringUp then reads the stored text back, parses it again
 * and asks GoBackend to raise the single ChemmyTunnel. down, forget and the status calls share the
 * backend and tunnelLock, and statusObject turns the tunnel's last reported state and whether a
 * config is stored into a state string. networkInfo separately reports the transport, a short hash
 * of the current network and the country code.
 */
package io.ralrano.mess;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.VpnService;
import android.telephony.TelephonyManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Secure Route: an on-device WireGuard tunnel via wireguard-android's GoBackend,
 * using a single fixed tunnel ("chemmy"). The config is validated and kept in
 * MessKeystore.
 *
 * Kill switch, always-on and per-app routing are reported as unavailable, so the
 * JS layer does not offer toggles for them.
 */
@CapacitorPlugin(name = "SecureRoute")
public class SecureRoutePlugin extends Plugin {
  /**
   * Keystore entry holding the raw config text, read or written by applyConfig, bringUp,
   * statusObject and forget.
   */
  private static final String CONFIG_KEY = "chemmy_secure_route_config_v1";
  private static final String TUNNEL_NAME = "chemmy";

  private Backend backend; // null when GoBackend can't be created → "unsupported".
  /**
   * One instance is reused for every setState call, so its state field follows the backend's
   * latest callback.
   */
  private ChemmyTunnel tunnel;
  /**
   * Serialises keystore writes and backend state changes so that applyConfig, bringUp, down and
   * forget never interleave.
   */
  private final Object tunnelLock = new Object();

  @Override
  public void load() {
    // Created before the backend, so it exists even when GoBackend construction throws.
    tunnel = new ChemmyTunnel();
    try {
      // Catching Throwable means Errors, not only Exceptions, also leave backend null.
      backend = new GoBackend(getContext());
    } catch (Throwable e) {
      // Degrade to "unsupported" so the JS layer still loads.
      backend = null;
    }
  }

  @PluginMethod
  public void isSupported(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("supported", backend != null);
    ret.put("keystore", MessKeystore.isAvailable());
    call.resolve(ret);
  }

  @PluginMethod
  public void capabilities(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("splitTunnel", true);
    // Not offered by this plugin — see class comment.
    ret.put("killSwitch", false);
    ret.put("alwaysOn", false);
    ret.put("perAppRouting", false);
    call.resolve(ret);
  }

  @PluginMethod
  public void applyConfig(PluginCall call) {
    // A missing value and an empty string are both rejected as bad_config.
    final String conf = call.getString("config", null);
    if (conf == null || conf.isEmpty()) {
      call.reject("bad_config");
      return;
    }
    try {
      // The parsed Config is discarded; only whether parsing throws matters here.
      parseConfig(conf); // validate BEFORE persisting — junk never reaches the store.
    } catch (Exception e) {
      call.reject("bad_config");
      return;
    }
    synchronized (tunnelLock) {
      try {
        // The original text is stored, not a parsed form, so bringUp must parse it again on every
        // start.
        MessKeystore.put(getContext(), CONFIG_KEY, conf);
        call.resolve();
      } catch (Exception e) {
        call.reject("keystore_write_failed");
      }
    }
  }

  private Config parseConfig(String conf) throws Exception {
    return Config.parse(new ByteArrayInputStream(conf.getBytes(StandardCharsets.UTF_8)));
  }

  @PluginMethod
  public void up(PluginCall call) {
    if (backend == null) {
      call.reject("unsupported");
      return;
    }
    // prepare returns null when the app already holds VPN permission, in which case the tunnel
    // comes up at once.
    Intent consent = VpnService.prepare(getContext());
    if (consent != null) {
      // VPN consent needed first; the tunnel is brought up in onVpnConsent.
      startActivityForResult(call, consent, "onVpnConsent");
      return;
    }
    bringUp(call);
  }

  @ActivityCallback
  private void onVpnConsent(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // Any result other than RESULT_OK, including the user backing out, rejects the call.
    if (result.getResultCode() != android.app.Activity.RESULT_OK) {
      call.reject("vpn_permission_denied");
      return;
    }
    bringUp(call);
  }

  private void bringUp(PluginCall call) {
    synchronized (tunnelLock) { // serialize tunnel state changes.
      try {
        String conf = MessKeystore.get(getContext(), CONFIG_KEY);
        if (conf == null) {
          call.reject("not_configured"); // no config in the keystore.
          return;
        }
        // Either a parse failure of the stored text or a backend failure ends in tunnel_up_failed.
        backend.setState(tunnel, Tunnel.State.UP, parseConfig(conf));
        call.resolve(statusObject());
      } catch (Exception e) {
        call.reject("tunnel_up_failed");
      }
    }
  }

  @PluginMethod
  public void down(PluginCall call) {
    // With no backend there is no tunnel to stop, so down succeeds without a status object.
    if (backend == null) {
      call.resolve();
      return;
    }
    synchronized (tunnelLock) {
      try {
        backend.setState(tunnel, Tunnel.State.DOWN, null);
        call.resolve(statusObject());
      } catch (Exception e) {
        call.reject("tunnel_down_failed");
      }
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(statusObject());
  }

  private JSObject statusObject() {
    JSObject ret = new JSObject();
    boolean hasCfg = MessKeystore.has(getContext(), CONFIG_KEY);
    // With no backend, the state is "unsupported" only if a config is stored, and "unconfigured"
    // otherwise.
    if (backend == null) {
      ret.put("state", hasCfg ? "unsupported" : "unconfigured");
      return ret;
    }
    Tunnel.State s = tunnel.current();
    // UP maps to "up" and TOGGLE to "connecting". DOWN maps to "down" when a config is stored and
    // to "unconfigured" when none is.
    String state =
        (s == Tunnel.State.UP) ? "up" : (s == Tunnel.State.TOGGLE) ? "connecting" : (hasCfg ? "down" : "unconfigured");
    ret.put("state", state);
    try {
      // Any failure while reading statistics is swallowed, so the status still resolves with the
      // state alone.
      Statistics stats = backend.getStatistics(tunnel);
      if (stats != null) {
        for (Key pk : stats.peers()) {
          Statistics.PeerStats ps = stats.peer(pk);
          if (ps != null && ps.latestHandshakeEpochMillis() > 0) {
            // Only the first peer in iteration order with a handshake is reported; milliseconds
            // become whole seconds, for example 12345678 gives 12345.
            ret.put("lastHandshake", ps.latestHandshakeEpochMillis() / 1000);
            break;
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return ret;
  }

  @PluginMethod
  public void forget(PluginCall call) {
    synchronized (tunnelLock) {
      try {
        // A failed stop is ignored so that the config is still removed.
        if (backend != null) backend.setState(tunnel, Tunnel.State.DOWN, null);
      } catch (Exception ignored) {
      }
      boolean removed = MessKeystore.remove(getContext(), CONFIG_KEY);
      JSObject ret = statusObject();
      // When remove reports false, the computed state is overwritten with "down".
      if (!removed) ret.put("state", "down");
      call.resolve(ret);
    }
  }

  /**
   * Reports the active transport, a short hash identifying the current network
   * (from the default gateway, or the cellular operator as a fallback) and the
   * mobile network country code.
   */
  @PluginMethod
  public void networkInfo(PluginCall call) {
    JSObject ret = new JSObject();
    String transport = "none";
    String networkKey = null;
    String countryCode = null;
    try {
      ConnectivityManager cm =
          (ConnectivityManager) getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
      // Every lookup is null-checked, and transport stays "none" when there is no active network.
      Network net = (cm == null) ? null : cm.getActiveNetwork();
      NetworkCapabilities nc = (net == null) ? null : cm.getNetworkCapabilities(net);
      if (nc != null) {
        // The check order decides the label, so a network reporting both VPN and Wi-Fi transports
        // becomes "vpn".
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transport = "vpn";
        else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transport = "wifi";
        else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transport = "cellular";
        else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transport = "ethernet";
        else transport = "other";
        // Network key = hash of transport + default gateway; left null on failure.
        try {
          LinkProperties lp = (net == null) ? null : cm.getLinkProperties(net);
          if (lp != null) {
            for (RouteInfo r : lp.getRoutes()) {
              InetAddress gw = r.getGateway();
              // Only a default route with a concrete gateway counts; a wildcard gateway is
              // skipped, and the first match wins.
              if (r.isDefaultRoute() && gw != null && !gw.isAnyLocalAddress()) {
                // Prefixing the transport gives the same gateway address different keys on Wi-Fi
                // and Ethernet.
                networkKey = shortHash(transport + "|" + gw.getHostAddress());
                break;
              }
            }
          }
        } catch (Exception ignored) {
        }
      }
    } catch (Exception ignored) {
    }
    // Mobile network country.
    try {
      TelephonyManager tm = (TelephonyManager) getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
      if (tm != null) {
        String iso = tm.getNetworkCountryIso();
        // Only a two-letter code is kept; Locale.ROOT keeps upper-casing independent of the device
        // locale.
        if (iso != null && iso.length() == 2) countryCode = iso.toUpperCase(java.util.Locale.ROOT);
        // The fallback runs only when no gateway key was found and the transport is cellular; it
        // hashes the operator string instead.
        if (networkKey == null && "cellular".equals(transport)) {
          String op = tm.getNetworkOperator();
          if (op != null && !op.isEmpty()) networkKey = shortHash("cellular|" + op);
        }
      }
    } catch (Exception ignored) {
    }
    ret.put("transport", transport);
    ret.put("networkKey", networkKey);
    ret.put("countryCode", countryCode);
    // Only an active network with capabilities sets transport away from "none", and so makes this
    // true.
    ret.put("available", !"none".equals(transport));
    call.resolve(ret);
  }

  /** First 10 hex chars of SHA-256 — a stable, non-reversible network fingerprint. */
  private static String shortHash(String input) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] d = md.digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      // Takes the first 5 of the 32 digest bytes, two hex digits each, for 10 characters; for
      // example, byte 0x0a becomes "0a".
      for (int i = 0; i < 5; i++) sb.append(String.format("%02x", d[i]));
      return sb.toString();
    } catch (Exception e) {
      // A null return leaves networkKey null in the reported result.
      return null;
    }
  }

  /** The single fixed tunnel; tracks the state reported by the backend. */
  private static final class ChemmyTunnel implements Tunnel {
    /**
     * volatile makes a value written in onStateChange visible to statusObject when they run on
     * different threads; the value starts as DOWN until the backend reports otherwise.
     */
    private volatile State state = State.DOWN;

    @Override
    public String getName() {
      return TUNNEL_NAME;
    }

    @Override
    public void onStateChange(State newState) {
      // The backend calls this on each transition, and current() and statusObject read the result.
      state = newState;
    }

    State current() {
      return state;
    }
  }
}
