/*
 * Stand-in for the device's AndroidKeyStore provider, which the host (Robolectric) lacks. It is a
 * java.security Provider of that name with the KeyStore and the AES KeyGenerator services that
 * Journal.getKey and Accounts.eraseLocal use. Keys are real AES-256 keys kept in memory for the
 * run; the user-authentication settings of the spec are accepted as the device would, and the
 * device lock itself is DeviceGate's part.
 */
package de.mivatro.cally;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
	static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreStandIn() {
		super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in for the host");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Registers the provider once per JVM; the start and the tests call it before the activity is built. */
	public static synchronized void install() {
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
	}

	public static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineStore(OutputStream stream, char[] password) { }
		@Override public void engineLoad(InputStream stream, char[] password) { }
	}

	public static final class Generator extends KeyGeneratorSpi {
		private String alias;

		@Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec needed"); }
		@Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { alias = ((KeyGenParameterSpec) params).getKeystoreAlias(); }
		@Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec needed"); }

		@Override protected SecretKey engineGenerateKey() {
			try {
				KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
				aes.init(256);
				SecretKey key = aes.generateKey();
				KEYS.put(alias, key);
				return key;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
