/*
 * Imitates the Android Keystore with keys held in a static map, so they last only until install()
 * clears them, unlike the device store, which keeps keys across process restarts.
 */
package io.ralrano.mess.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps secret keys in memory. It offers a KeyStore and an AES KeyGenerator
 * that takes a KeyGenParameterSpec and keeps the key under the spec's alias.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  private static final String NAME = "AndroidKeyStore";
  private static final Map<String, SecretKey> KEYS = Collections.synchronizedMap(new HashMap<>());

  private AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Puts a fresh, empty keystore in place; JCA providers outlive a Robolectric sandbox. */
  public static void install() {
    Security.removeProvider(NAME);
    KEYS.clear();
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int bytes = 32;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      if (spec.getKeySize() > 0) bytes = spec.getKeySize() / 8;
      if (random != null) this.random = random;
    }
    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("KeyGenParameterSpec required");
    }
    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("KeyGenParameterSpec required");
    }
    @Override protected SecretKey engineGenerateKey() {
      byte[] raw = new byte[bytes];
      random.nextBytes(raw);
      // The key is a plain SecretKeySpec whose getEncoded() gives the raw bytes and which ignores
      // the spec's purposes, block modes and paddings; Android Keystore keys give null from
      // getEncoded() and enforce those limits.
      SecretKey key = new SecretKeySpec(raw, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }
}
