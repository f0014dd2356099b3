// Stands in for native-lib's RSA key natives of com.widget.Jni (device code that can't load on this host):
// a Robolectric shadow, registered in robolectric.properties. One RSA key pair is made once per process;
// the natives not written here keep Robolectric's default (nothing done, null). Not part of the program.
package stubs.jni;

import android.content.Context;

import com.widget.Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

@Implements(Jni.class)
public class ShadowJni {
	private static KeyPair keys;

	static synchronized KeyPair keys() {
		if (keys == null)
			try {
				KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
				gen.initialize(2048);
				keys = gen.generateKeyPair();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		return keys;
	}

	/** Base64 of the X.509 encoding, as RSAEncryptDecrypter decodes it. */
	@Implementation
	protected String rsaPublicKey(Context tag) {
		return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
	}

	/** Base64 of the PKCS#8 encoding, as HttpUrlClient decodes it. */
	@Implementation
	protected String rsaPrivateKey(Context tag) {
		return Base64.getEncoder().encodeToString(keys().getPrivate().getEncoded());
	}
}
