/*
 * Implements the JCE key-generator SPI over a PKCS#11 token. Init accepts only a
 * PKCS11KeyGeneratorParameterSpec whose mechanism equals the one this instance was built with; it
 * completes the spec's key template and keeps the PIN. Each generateKey call opens a new token
 * session, logs in when a PIN is present, has the session's key generator create the key from the
 * template, and wraps the result together with that session.
 */
package ru.meldator.pkcs11.provider.keyGenerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.algorithms.TokenKeyGenerator;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.api.objects.SecretKey;
import ru.meldator.pkcs11.provider.PKCS11SecretKey;

@ExcludeObfuscation
public class PKCS11KeyGeneratorSpi extends KeyGeneratorSpi {
	private final Token token;
	private final MechanismType mechanismType;
	private SecretKey keyPrototype;
	private char[] pin;

	PKCS11KeyGeneratorSpi(Token token, Mechanism mechanism) {
		this.token = token;
		this.mechanismType = mechanism.getType();
	}

	@Override
	public void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		// Any other spec type, null included, reaches the else branch and is rejected.
		if(params instanceof PKCS11KeyGeneratorParameterSpec) {
			PKCS11KeyGeneratorParameterSpec parameterSpec = (PKCS11KeyGeneratorParameterSpec) params;
			MechanismType mechanismType = parameterSpec.getMechanismType();
			if(this.mechanismType != mechanismType) {
				throw new InvalidAlgorithmParameterException(String
						.format("Specified parameters %s are not supported by %s", params.getClass(), this.mechanismType));
			}
			// This is the spec's own template, so id, label and flags set below stay on it after
			// init.
			keyPrototype = parameterSpec.getKeyPrototype();
			byte[] id = parameterSpec.getId();
			if(id != null) {
				keyPrototype.setId(id);
			}
			String label = parameterSpec.getLabel();
			// An empty label is not written to the template.
			if(label != null && !label.isEmpty()) {
				keyPrototype.setLabel(label);
			}
			// A token-resident key needs both an id and a label; the prototype follows the spec's
			// token flag on every init.
			if(parameterSpec.isToken()) {
				keyPrototype.setInsideToken(true);
				if(label == null || id == null) {
					throw new IllegalArgumentException("CKA_LABEL and CKA_ID should be defined");
				}
			} else {
				keyPrototype.setInsideToken(false);
			}
			// Flags are only switched on; a false value in the spec leaves whatever the template
			// already holds.
			if(parameterSpec.isEncrypt()) {
				keyPrototype.setEncryptFlag(true);
				keyPrototype.setDecryptFlag(true);
			}
			if(parameterSpec.isSign()) {
				keyPrototype.setSignMessages(true);
				keyPrototype.setVerifySignature(true);
			}
			// May be null, in which case engineGenerateKey skips the login.
			pin = parameterSpec.getPin();
		} else {
			throw new InvalidAlgorithmParameterException("Unsupported parameters type");
		}
	}

	@Override
	public void engineInit(SecureRandom random) {
		// Only the spec-based init is supported; this form and the keysize form always throw.
		throw new UnsupportedOperationException("Use init(AlgorithmParameterSpec, null) instead");
	}

	@Override
	public void engineInit(int keysize, SecureRandom random) {
		throw new UnsupportedOperationException("Use init(AlgorithmParameterSpec, null) instead");
	}

	@Override
	public javax.crypto.SecretKey engineGenerateKey() {
		// keyPrototype is set only by a successful spec-based init, so this rejects generation
		// before one.
		if(keyPrototype == null) {
			throw new IllegalStateException("Key generator is not initialized");
		} else {
			Session session = token.openSession(true);
			try {
				if(pin != null) {
					session.loginAsUser(pin);
				}
				return generateKey(session);
			} catch (RuntimeException e) {
				try {
					session.close();
				} catch (Exception ignored) {
				}
				throw e;
			}
		}
	}

	private javax.crypto.SecretKey generateKey(Session session) {
		Mechanism mechanism = new Mechanism(mechanismType);
		TokenKeyGenerator keyGenerator = session.getKeyGenerator();
		SecretKey keyObject = keyGenerator.generateKey(mechanism, keyPrototype);
		// Non-token keys are registered with the token together with the session that created
		// them; token-resident keys are not.
		boolean isToken = keyObject.isInsideToken();
		if(!isToken) {
			token.addSessionObject(keyObject.getObjectHandle(), session);
		}
		return new PKCS11SecretKey(session, keyObject);
	}

}
