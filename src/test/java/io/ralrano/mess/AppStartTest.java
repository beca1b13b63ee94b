/*
 * Launches the app once under Robolectric and makes one call to each of the three plugins through
 * the bridge, checking a field of each reply. A plugin that MainActivity did not register would
 * make its call here fail.
 */
package io.ralrano.mess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void theAppStartsAndEachPluginAnswersThroughTheBridge() throws Exception {
    WebSide web = WebSide.launch();
    JSONObject copied = web.resolve("MessSecure", "secureCopy", "{\"text\":\"hi\"}");
    assertTrue(copied.getBoolean("ok"));
    JSONObject caps = web.resolve("SecureRoute", "capabilities", "{}");
    assertTrue(caps.getBoolean("splitTunnel"));
    assertFalse(caps.getBoolean("killSwitch"));
    JSONObject status = web.resolve("MessNearby", "status", "{}");
    assertEquals(false, status.getBoolean("running"));
  }
}
