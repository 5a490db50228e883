/*
 * Turns raw key bytes into a key object on the token, created in a newly opened session that is
 * handed to the returned key instead of being closed. engineGenerateSecret does the creation.
 * engineTranslateKey returns token keys as they are and sends other keys through
 * engineGenerateSecret, and engineGetKeySpec gives back the value of token keys. The key type is
 * fixed by the mechanism the service was registered with.
 */
package ru.meldator.pkcs11.provider.secretKeyFactory;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.provider.PKCS11SecretKey;

/**
 * Puts a raw key value on the token as a session object of the factory's key type. The session
 * stays open and belongs to the returned key.
 */
@ExcludeObfuscation
public class PKCS11SecretKeyFactorySpi extends SecretKeyFactorySpi {

	private final Token token;
	private final MechanismType mechanismType;

	PKCS11SecretKeyFactorySpi(Token token, MechanismType mechanismType) {
		this.token = token;
		this.mechanismType = mechanismType;
	}

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		if (!(keySpec instanceof SecretKeySpec)) {
			throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
		}
		ru.meldator.pkcs11.api.objects.SecretKey data = new ru.meldator.pkcs11.api.objects.SecretKey();
		data.setKeyType(getKeyType());
		data.setValue(((SecretKeySpec) keySpec).getEncoded());
		data.setEncryptFlag(true);
		data.setDecryptFlag(true);
		data.setSignMessages(true);
		data.setVerifySignature(true);
		data.setSensitive(false);
		data.setExtractable(true);
		data.setInsideToken(false);
		// On success the session stays open and is owned by the returned key. It is closed here
		// only when creation or registration fails, and then the failure is rethrown unchanged.
		Session session = token.openSession(true);
		try {
			ru.meldator.pkcs11.api.objects.SecretKey key = session.getObjectManager().create(data);
			token.addSessionObject(key.getObjectHandle(), session);
			return new PKCS11SecretKey(session, key);
		} catch (RuntimeException e) {
			session.close();
			throw e;
		}
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpecClass) throws InvalidKeySpecException {
		// keySpecClass passes when it is SecretKeySpec or a supertype such as KeySpec; any other
		// class, or a key from another provider, is refused.
		if (!(key instanceof PKCS11SecretKey) || !keySpecClass.isAssignableFrom(SecretKeySpec.class)) {
			throw new InvalidKeySpecException("Only a token key's value is available as SecretKeySpec");
		}
		return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		if (key instanceof PKCS11SecretKey) {
			return key;
		}
		byte[] value = key.getEncoded();
		if (value == null) {
			throw new InvalidKeyException("The key's value is not available");
		}
		try {
			// The spec built here is always a SecretKeySpec, so the catch is never reached in
			// practice; it only converts the checked type for this method's signature. An empty
			// value or a null algorithm makes the SecretKeySpec constructor throw
			// IllegalArgumentException instead.
			return engineGenerateSecret(new SecretKeySpec(value, key.getAlgorithm()));
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	/**
	 * The Magma and Kuznechik key generation mechanisms map to their own key types; every other
	 * mechanism, such as CKM_GOST28147_KEY_GEN, yields GOST28147.
	 */
	private KeyType getKeyType() {
		if (mechanismType == MechanismType.CKM_MAGMA_KEY_GEN) {
			return KeyType.MAGMA;
		} else if (mechanismType == MechanismType.CKM_KUZNECHIK_KEY_GEN) {
			return KeyType.KUZNECHIK;
		}
		return KeyType.GOST28147;
	}
}
