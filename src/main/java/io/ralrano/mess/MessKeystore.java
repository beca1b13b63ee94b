/*
 * Encrypts string values with an AES-256-GCM key held in the Android Keystore under one alias.
 * Each value is kept as base64 of its IV followed by its ciphertext in a private SharedPreferences
 * file. put and get both obtain the key through secretKey, which creates it on first use, while
 * has and remove touch only the preferences. put, get and remove are synchronized on the class.
 */
package io.ralrano.mess;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The app's secure store: each value is encrypted with an AES-GCM key held in the Android
 * Keystore and kept, as base64 of IV + ciphertext, in the app's private SharedPreferences.
 */
final class MessKeystore {
  private static final String PROVIDER = "AndroidKeyStore";
  /**
   * The alias and the preferences file share this name, and SecretStoreTest opens the file by it.
   * Changing the alias makes secretKey generate a new key, so values already stored no longer
   * decrypt.
   */
  private static final String KEY_ALIAS = "mess_secure_store";
  private static final String PREFS = "mess_secure_store";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * get splits every stored value at this offset, so the IV that put's cipher generates must be
   * exactly this long.
   */
  private static final int IV_BYTES = 12;

  private MessKeystore() {}

  /** Whether the Android Keystore can be used on this device. */
  static boolean isAvailable() {
    try {
      // Any failure to load the Keystore, of whatever kind, is reported as unavailable rather than
      // thrown.
      KeyStore.getInstance(PROVIDER).load(null);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static synchronized void put(Context context, String key, String value) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, secretKey());
    // The IV is read back after init because the Keystore picks a fresh one for each encryption;
    // put never chooses it.
    byte[] iv = cipher.getIV();
    byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    // For the value "hi" this is 12 IV bytes, 2 ciphertext bytes and a 16-byte tag: 30 bytes,
    // stored as 40 base64 characters.
    byte[] stored = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    // commit writes synchronously, and a false result becomes an exception, so a caller is not
    // told that an unsaved value was stored.
    if (!prefs(context).edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).commit()) {
      throw new IllegalStateException("prefs_write_failed");
    }
  }

  /** The stored value, or null when the key is absent. */
  static synchronized String get(Context context, String key) throws Exception {
    String stored = prefs(context).getString(key, null);
    if (stored == null) return null;
    byte[] all = Base64.decode(stored, Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // The 128-bit tag length must match what encryption produced. A tampered or foreign value
    // fails in doFinal instead of returning text.
    cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, all, 0, IV_BYTES));
    return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
  }

  /**
   * Only presence is checked, so an entry that no longer decrypts still counts as present.
   */
  static boolean has(Context context, String key) {
    return prefs(context).contains(key);
  }

  /** True when an entry was there and is now gone. */
  static synchronized boolean remove(Context context, String key) {
    SharedPreferences prefs = prefs(context);
    return prefs.contains(key) && prefs.edit().remove(key).commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static SecretKey secretKey() throws Exception {
    KeyStore ks = KeyStore.getInstance(PROVIDER);
    ks.load(null);
    // Keystore keys have no password, hence the null. A newly generated key must match
    // TRANSFORMATION: GCM block mode with no padding.
    if (ks.containsAlias(KEY_ALIAS)) return (SecretKey) ks.getKey(KEY_ALIAS, null);
    KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
    gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return gen.generateKey();
  }
}
