package io.ralrano.mess;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * MessSecure — native hardening that a web view cannot do itself:
 *   1. setScreenshotProtection — sets/clears WindowManager.FLAG_SECURE on the
 *      activity window, so the OS blanks the screen in recent-apps and blocks
 *      screenshots/recording.
 *   2. secureCopy — clipboard writer. Marks the clip as sensitive on
 *      Android 13+ so it isn't shown in the clipboard preview.
 *   3. clearClipboard — clears the clipboard.
 *   4. openExternalBrowser — opens an allow-listed APK download URL outside
 *      the app.
 *   5. secureStoreSet / secureStoreGet / secureStoreRemove /
 *      secureStoreAvailable — key/value store backed by MessKeystore.
 *   6. deviceAuthAvailable / deviceAuthenticate — lockscreen / biometric
 *      confirmation via BiometricPrompt.
 */

@CapacitorPlugin(name = "MessSecure")
public class MessSecurePlugin extends Plugin {

  private static final String RESERVED_KEY_PREFIX = "chemmy_secure_route_";

  /**
   * Keys with this prefix are refused by secureStoreSet, secureStoreGet and secureStoreRemove, so
   * entries under it cannot be read, written or removed from the web side.
   */
  private static boolean isReservedKey(String key) {
    return key.startsWith(RESERVED_KEY_PREFIX);
  }

  // Allow-list for openExternalBrowser; only URLs starting with one of
  // these APK download locations may be opened.
  private static final String[] ALLOWED_PREFIXES = new String[] {
      "https://downloads.example/uploads/mess.apk",
      "https://mess.example/uploads/mess.apk",
  };

  /**
   * Plain prefix match against ALLOWED_PREFIXES. A URL that doesn't start with one of them makes
   * openExternalBrowser reject with url_not_allowed before any intent is built.
   */
  private static boolean isAllowedApkUrl(String url) {
    for (String p : ALLOWED_PREFIXES) {
      if (url.startsWith(p)) return true;
    }
    return false;
  }

  @PluginMethod
  public void setScreenshotProtection(PluginCall call) {
    final boolean enabled = call.getBoolean("enabled", false);
    // Window flags must be changed on the UI thread. The call below resolves without waiting for
    // this block to run.
    getActivity().runOnUiThread(() -> {
      if (enabled) {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                           WindowManager.LayoutParams.FLAG_SECURE);
      } else {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    });
    call.resolve();
  }

  private ClipboardManager clipboard() {
    return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @PluginMethod
  public void secureCopy(PluginCall call) {
    final String text = call.getString("text", "");
    // A missing "text" defaults to "", so an empty clip is still copied; only an explicit null is
    // rejected.
    if (text == null) { call.reject("no_text"); return; }
    getActivity().runOnUiThread(() -> {
      try {
        ClipboardManager cm = clipboard();
        if (cm == null) { call.reject("no_clipboard"); return; }
        ClipData clip = ClipData.newPlainText("", text);
        // EXTRA_IS_SENSITIVE exists only from API 33. Older devices get a plain clip, and
        // "sensitive" in the result tells the caller which case applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          PersistableBundle extras = new PersistableBundle();
          extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
          clip.getDescription().setExtras(extras);
        }
        cm.setPrimaryClip(clip);
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("sensitive", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        call.resolve(out);
      } catch (Exception e) {
        call.reject("copy_failed");
      }
    });
  }

  @PluginMethod
  public void clearClipboard(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        ClipboardManager cm = clipboard();
        if (cm == null) { call.reject("no_clipboard"); return; }
        // API 28 added clearPrimaryClip(); pre-28 we set a blank clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          cm.clearPrimaryClip();
        } else {
          cm.setPrimaryClip(ClipData.newPlainText("", ""));
        }
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
      } catch (Exception e) {
        call.reject("clear_failed");
      }
    });
  }

  /**
   * Opens an allow-listed URL in an external browser. Prefers Chrome if
   * installed and falls back to the system default browser otherwise.
   */
  @PluginMethod
  public void openExternalBrowser(PluginCall call) {
    // A null or non-allow-listed URL is rejected before anything is started.
    final String url = call.getString("url", "");
    if (url == null || !isAllowedApkUrl(url)) {
      call.reject("url_not_allowed");
      return;
    }
    final Uri uri = Uri.parse(url);
    getActivity().runOnUiThread(() -> {
      // FLAG_ACTIVITY_NEW_TASK makes the browser open in its own task rather than on top of this
      // app's activity.
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Prefer Chrome; falls through to the generic resolver if Chrome
      // isn't installed.
      intent.setPackage("com.android.chrome");
      try {
        getActivity().startActivity(intent);
        JSObject out = new JSObject();
        out.put("opened", "chrome");
        call.resolve(out);
        return;
      } catch (android.content.ActivityNotFoundException ignored) {
        // No Chrome — retry without the package filter.
      }
      // This is a new intent with no package set, so any installed browser can resolve it; the
      // first intent is pinned to Chrome.
      Intent generic = new Intent(Intent.ACTION_VIEW, uri);
      generic.addCategory(Intent.CATEGORY_BROWSABLE);
      generic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        getActivity().startActivity(generic);
        JSObject out = new JSObject();
        out.put("opened", "browser");
        call.resolve(out);
      } catch (android.content.ActivityNotFoundException nope) {
        call.reject("no_browser");
      }
    });
  }

  // ──────────────────────────────────────────────────────────────
  // Secure key store, backed by MessKeystore. Keys with the reserved
  // prefix are refused.
  // ──────────────────────────────────────────────────────────────

  @PluginMethod
  public void secureStoreAvailable(PluginCall call) {
    JSObject out = new JSObject();
    out.put("available", MessKeystore.isAvailable());
    call.resolve(out);
  }

  @PluginMethod
  public void secureStoreSet(PluginCall call) {
    String key = call.getString("key", "");
    String value = call.getString("value", null);
    // The value may be empty but not null. The key must be non-empty and not under the reserved
    // prefix.
    if (key == null || key.isEmpty() || value == null || isReservedKey(key)) { call.reject("bad_args"); return; }
    try {
      MessKeystore.put(getContext(), key, value);
      call.resolve();
    } catch (Exception e) {
      call.reject("keystore_write_failed");
    }
  }

  @PluginMethod
  public void secureStoreGet(PluginCall call) {
    String key = call.getString("key", "");
    if (key == null || key.isEmpty() || isReservedKey(key)) { call.reject("bad_args"); return; }
    JSObject out = new JSObject();
    try {
      // A read error and a missing entry both come back as a null value, so the caller cannot tell
      // them apart.
      out.put("value", MessKeystore.get(getContext(), key));
    } catch (Exception e) {
      // Read failure — treat as absent, don't crash the UI.
      out.put("value", null);
    }
    call.resolve(out);
  }

  @PluginMethod
  public void secureStoreRemove(PluginCall call) {
    String key = call.getString("key", "");
    if (key == null || key.isEmpty() || isReservedKey(key)) { call.reject("bad_args"); return; }
    boolean removed = MessKeystore.remove(getContext(), key);
    JSObject out = new JSObject();
    out.put("removed", removed);
    call.resolve(out);
  }

  // ──────────────────────────────────────────────────────────────
  // Device-authentication gate (PIN / pattern / password / biometric —
  // whatever the lockscreen grants).
  // ──────────────────────────────────────────────────────────────

  private android.app.KeyguardManager keyguard() {
    return (android.app.KeyguardManager) getContext()
        .getSystemService(Context.KEYGUARD_SERVICE);
  }

  @PluginMethod
  public void deviceAuthAvailable(PluginCall call) {
    // This method always resolves and never rejects. When "available" is false, "reason" says why.
    JSObject out = new JSObject();
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        // BiometricPrompt needs API 28.
        out.put("available", false);
        out.put("reason", "os_too_old");
      } else {
        android.app.KeyguardManager km = keyguard();
        if (km == null) {
          out.put("available", false);
          out.put("reason", "no_hardware");
        } else if (!km.isDeviceSecure()) {
          // No PIN/pattern/password set — nothing to authenticate
          // against.
          out.put("available", false);
          out.put("reason", "not_enrolled");
        } else {
          out.put("available", true);
        }
      }
    } catch (Exception e) {
      out.put("available", false);
      out.put("reason", "platform_error");
    }
    call.resolve(out);
  }

  @PluginMethod
  public void deviceAuthenticate(PluginCall call) {
    // BiometricPrompt and Context.getMainExecutor() both need API 28, so older devices get an
    // "unavailable" verdict without any prompt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      resolveVerdict(call, false, "unavailable");
      return;
    }
    android.app.KeyguardManager km = keyguard();
    // Without a lockscreen credential there is nothing to authenticate against. This matches the
    // not_enrolled case in deviceAuthAvailable.
    if (km == null || !km.isDeviceSecure()) {
      resolveVerdict(call, false, "unavailable");
      return;
    }
    // The title defaults to "Confirm" when "reason" is missing or explicitly null.
    final String reason = call.getString("reason", "Confirm");
    getActivity().runOnUiThread(() -> {
      try {
        android.hardware.biometrics.BiometricPrompt.Builder b =
          new android.hardware.biometrics.BiometricPrompt.Builder(getContext())
            .setTitle(reason == null ? "Confirm" : reason);
        // On API 28 the prompt is biometric-only, and build() needs a negative button, which
        // cancels it as "denied". Any exception from build() or authenticate() is resolved as
        // bridge_error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // API 30+: biometric plus device-credential fallback in one
          // prompt.
          b.setAllowedAuthenticators(
            android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
            | android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // API 29: the older device-credential flag.
          b.setDeviceCredentialAllowed(true);
        } else {
          b.setNegativeButton(getContext().getString(android.R.string.cancel),
            getContext().getMainExecutor(), (dialog, which) -> resolveVerdict(call, false, "denied"));
        }
        android.hardware.biometrics.BiometricPrompt prompt = b.build();
        // Only success, error or the API 28 cancel button settles the call. Soft failures leave
        // it pending while the prompt stays open.
        prompt.authenticate(
          new android.os.CancellationSignal(),
          getContext().getMainExecutor(),
          new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(
                android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
              resolveVerdict(call, true, null);
            }
            @Override
            public void onAuthenticationError(int code, CharSequence msg) {
              resolveVerdict(call, false, mapAuthError(code));
            }
            @Override public void onAuthenticationFailed() {
              // Soft fail (non-matching finger/face) — the OS prompt
              // stays open for another attempt; no verdict yet.
            }
          });
      } catch (Exception e) {
        resolveVerdict(call, false, "bridge_error");
      }
    });
  }

  /**
   * Maps BiometricPrompt error codes onto the verdict reasons the web side receives. User cancel
   * and system cancel both read as "denied", and every unlisted code becomes "failed".
   */
  private static String mapAuthError(int code) {
    switch (code) {
      case android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
      case android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
        return "denied";     // prompt was cancelled
      case android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
      case android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
        return "locked_out";
      case android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
        return "timeout";
      case android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
      case android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
      case android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        return "unavailable";  // no usable biometric hardware or enrollment
      default:
        return "failed";
    }
  }

  /**
   * Every authentication outcome resolves rather than rejects. A success carries no "reason"
   * field.
   */
  private void resolveVerdict(PluginCall call, boolean ok, String reason) {
    JSObject out = new JSObject();
    out.put("ok", ok);
    if (reason != null) out.put("reason", reason);
    call.resolve(out);
  }

}
