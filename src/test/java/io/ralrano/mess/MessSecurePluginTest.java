/*
 * Checks the secure plugin's window flag, clipboard, browser and device authentication calls
 * through the bridge against Robolectric shadows. browser() makes the fixed APK URL resolvable,
 * and secureLockscreen() marks the keyguard secure. prompt() posts deviceAuthenticate and waits
 * for the biometric prompt, so a test can settle it with a success or an error. @Before launches a
 * fresh app for each test.
 */
package io.ralrano.mess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessSecurePluginTest {
  /**
   * This is the only URL the browser test expects to be opened. The same path on another host is
   * refused.
   */
  private static final String APK = "https://downloads.example/uploads/mess.apk";
  private final Context app = RuntimeEnvironment.getApplication();
  private WebSide web;

  @Before
  public void launch() {
    web = WebSide.launch();
  }

  @Test
  public void screenshotProtectionSetsAndClearsFlagSecure() {
    web.resolve("MessSecure", "setScreenshotProtection", "{\"enabled\":true}");
    // The window flag is checked only after pumping, so it is not expected to be set by the time
    // the call resolves.
    web.pump();
    assertTrue((web.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    web.resolve("MessSecure", "setScreenshotProtection", "{\"enabled\":false}");
    web.pump();
    assertEquals(0, web.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void secureCopyPutsASensitiveClipAndClearClipboardEmptiesIt() throws Exception {
    ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    JSONObject copied = web.resolve("MessSecure", "secureCopy", "{\"text\":\"pin 1234\"}");
    assertTrue(copied.getBoolean("ok") && copied.getBoolean("sensitive"));
    ClipData clip = cm.getPrimaryClip();
    assertEquals("pin 1234", clip.getItemAt(0).getText().toString());
    // The clip must carry the sensitive-content extra in its description, not just the text.
    assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

    // A missing text option copies an empty string rather than rejecting the call.
    web.resolve("MessSecure", "secureCopy", "{}");
    assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());

    assertTrue(web.resolve("MessSecure", "clearClipboard", "{}").getBoolean("ok"));
    // After clearClipboard no primary clip is left at all, not even an empty one.
    assertFalse(cm.hasPrimaryClip());
  }

  @Test
  public void openExternalBrowserOpensOnlyTheApkUrlChromeFirst() throws Exception {
    // With checkActivities on, nothing resolves until browser() registers a handler, so no_browser
    // is expected first.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    String open = "{\"url\":\"" + APK + "\"}";
    assertEquals("no_browser", web.reject("MessSecure", "openExternalBrowser", open));
    browser(null);
    assertEquals("browser", web.resolve("MessSecure", "openExternalBrowser", open).getString("opened"));
    // The Chrome handler is registered only for an intent pinned to that package, so "chrome"
    // means the plugin asked for Chrome by package.
    browser("com.android.chrome");
    assertEquals("chrome", web.resolve("MessSecure", "openExternalBrowser", open).getString("opened"));
    Intent started = shadowOf(web.activity).getNextStartedActivity();
    assertEquals("com.android.chrome", started.getPackage());
    assertEquals(APK, started.getDataString());

    // Launches are cleared, so the null check below shows that refused URLs start nothing.
    shadowOf(web.activity).clearNextStartedActivities();
    assertEquals("url_not_allowed", web.reject("MessSecure", "openExternalBrowser", "{\"url\":\"https://evil.example/mess.apk\"}"));
    // A missing url is refused the same way as a foreign host.
    assertEquals("url_not_allowed", web.reject("MessSecure", "openExternalBrowser", "{}"));
    assertNull(shadowOf(web.activity).getNextStartedActivity());
  }

  /** Installs a browser that resolves the APK URL, pinned to a package or not. */
  private void browser(String pkg) {
    // The handler matches a VIEW intent with the BROWSABLE category for the APK URL, optionally
    // pinned to pkg.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APK)).addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setPackage(pkg);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = pkg == null ? "org.example.browser" : pkg;
    info.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  @Test
  public void deviceAuthAvailableFollowsTheLockscreen() throws Exception {
    // With no secure lockscreen, the call resolves with available false and a reason rather than
    // rejecting.
    JSONObject none = web.resolve("MessSecure", "deviceAuthAvailable", "{}");
    assertFalse(none.getBoolean("available"));
    assertEquals("not_enrolled", none.getString("reason"));
    secureLockscreen();
    assertTrue(web.resolve("MessSecure", "deviceAuthAvailable", "{}").getBoolean("available"));
  }

  @Test
  public void deviceAuthenticateGivesThePromptsVerdict() throws Exception {
    // Without a secure lockscreen, deviceAuthenticate also resolves, with ok false and reason
    // unavailable, instead of showing a prompt.
    JSONObject unavailable = web.resolve("MessSecure", "deviceAuthenticate", "{}");
    assertFalse(unavailable.getBoolean("ok"));
    assertEquals("unavailable", unavailable.getString("reason"));

    secureLockscreen();
    String id = prompt();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    JSONObject ok = web.await(id).getJSONObject("data");
    assertTrue(ok.getBoolean("ok"));
    // A successful verdict carries no reason key.
    assertFalse(ok.has("reason"));

    // codes and reasons pair up by index. The vendor error falls into the generic failed reason.
    int[] codes = {BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
        BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, BiometricPrompt.BIOMETRIC_ERROR_VENDOR};
    String[] reasons = {"denied", "locked_out", "timeout", "failed"};
    for (int i = 0; i < codes.length; i++) {
      id = prompt();
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(codes[i], "no");
      JSONObject verdict = web.await(id).getJSONObject("data");
      assertFalse(verdict.getBoolean("ok"));
      assertEquals(reasons[i], verdict.getString("reason"));
    }

    // API 28 has no device-credential option, so the prompt needs a cancel button to be built.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    id = prompt();
    // The cancel button shows the platform's standard cancel string.
    assertEquals(app.getString(android.R.string.cancel),
        ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText());
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
    assertEquals("denied", web.await(id).getJSONObject("data").getString("reason"));
  }

  private void secureLockscreen() {
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
  }

  /** Asks for device authentication and waits until the prompt shows; the call stays pending. */
  private String prompt() {
    // The reason option becomes the prompt's title, which the next line checks.
    String id = web.post("MessSecure", "deviceAuthenticate", "{\"reason\":\"Unlock Mess\"}");
    assertEquals("Unlock Mess", web.until(ShadowBiometricPrompt::getCurrentPrompt).getTitle());
    return id;
  }
}
