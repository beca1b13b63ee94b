package io.ralrano.mess;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the Capacitor bridge with the three Mess plugins registered. */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(MessSecurePlugin.class);
    registerPlugin(SecureRoutePlugin.class);
    registerPlugin(MessNearbyPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
