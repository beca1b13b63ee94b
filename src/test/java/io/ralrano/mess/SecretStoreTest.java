/*
 * Runs the secure store calls of MessSecure end to end and also reads the raw preferences file
 * that MessKeystore writes, so the stored form must not contain the plaintext. Keys that are empty
 * or reserved, and a set without a value, must be rejected with bad_args.
 */
package io.ralrano.mess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecretStoreTest {
  @Test
  public void storesReadsAndRemovesSecretsKeptEncrypted() throws Exception {
    WebSide web = WebSide.launch();
    assertTrue(web.resolve("MessSecure", "secureStoreAvailable", "{}").getBoolean("available"));
    web.resolve("MessSecure", "secureStoreSet", "{\"key\":\"token\",\"value\":\"s3cret-token\"}");
    // An empty value is stored and read back as "", distinct from an absent key.
    web.resolve("MessSecure", "secureStoreSet", "{\"key\":\"pin\",\"value\":\"\"}");
    assertEquals("s3cret-token", web.resolve("MessSecure", "secureStoreGet", "{\"key\":\"token\"}").getString("value"));
    assertEquals("", web.resolve("MessSecure", "secureStoreGet", "{\"key\":\"pin\"}").getString("value"));

    Map<String, ?> stored = RuntimeEnvironment.getApplication()
        .getSharedPreferences("mess_secure_store", Context.MODE_PRIVATE).getAll();
    // The file holds exactly the two keys set here.
    assertEquals(2, stored.size());
    assertFalse(stored.get("token").toString().contains("s3cret"));

    assertTrue(web.resolve("MessSecure", "secureStoreRemove", "{\"key\":\"token\"}").getBoolean("removed"));
    // Reading a removed key resolves without a value field rather than rejecting.
    assertFalse(web.resolve("MessSecure", "secureStoreGet", "{\"key\":\"token\"}").has("value"));
    // A second remove of the same key reports false.
    assertFalse(web.resolve("MessSecure", "secureStoreRemove", "{\"key\":\"token\"}").getBoolean("removed"));
    assertEquals("", web.resolve("MessSecure", "secureStoreGet", "{\"key\":\"pin\"}").getString("value"));
  }

  @Test
  public void refusesEmptyAndReservedKeys() {
    WebSide web = WebSide.launch();
    for (String method : new String[] {"secureStoreSet", "secureStoreGet", "secureStoreRemove"}) {
      // Each of the three methods refuses an empty key and the reserved route config key; the
      // value option is irrelevant to get and remove.
      assertEquals("bad_args", web.reject("MessSecure", method, "{\"key\":\"\",\"value\":\"v\"}"));
      assertEquals("bad_args", web.reject("MessSecure", method,
          "{\"key\":\"chemmy_secure_route_config_v1\",\"value\":\"v\"}"));
    }
    assertEquals("bad_args", web.reject("MessSecure", "secureStoreSet", "{\"key\":\"token\"}"));
  }
}
