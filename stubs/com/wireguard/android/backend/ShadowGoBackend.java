package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WireGuard device: a Robolectric shadow of GoBackend, whose native wg-go
 * library runs on Android devices only. It keeps the tunnel state instead of driving an
 * interface; while up, each peer of the config reports a handshake at the moment it came up,
 * since no remote peer answers here.
 */
@Implements(GoBackend.class)
public class ShadowGoBackend {
  private Config config;
  private long upSince;

  @Implementation
  protected void __constructor__(Context context) {}

  @Implementation
  protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
    if (state == Tunnel.State.UP) {
      this.config = config;
      upSince = System.currentTimeMillis();
    } else {
      this.config = null;
    }
    tunnel.onStateChange(state);
    return state;
  }

  @Implementation
  protected Statistics getStatistics(Tunnel tunnel) {
    Statistics stats = new Statistics();
    if (config != null) {
      for (Peer peer : config.getPeers()) stats.add(peer.getPublicKey(), 0, 0, upSince);
    }
    return stats;
  }
}
