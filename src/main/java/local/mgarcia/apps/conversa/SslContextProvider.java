package local.mgarcia.apps.conversa;

import android.content.Context;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a TLS context from the app's key store. Nothing here throws: the accept thread calls it
 * before it opens its ports, so a failure gives a null key store or context instead.
 */
final class SslContextProvider {
	private KeyStore keyStore = null;
	private char[] password = null;

	SslContextProvider(Context context) {
	}

	final void loadKeyStore(String keyStorePassword) {
		try {
			password = keyStorePassword.toCharArray();
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from a null stream gives an empty key store of the default type.
			keyStore.load(null, password);
		} catch (Exception e) {
			// On failure the password stays set, but the key store is null.
			keyStore = null;
		}
	}

	final SSLContext createSslContext() {
		// Any failure here, such as a missing algorithm, gives null instead of a context.
		try {
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, password);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make SSLContext use the platform
			// defaults.
			sslContext.init(factory.getKeyManagers(), null, null);
			return sslContext;
		} catch (Exception e) {
			return null;
		}
	}
}
