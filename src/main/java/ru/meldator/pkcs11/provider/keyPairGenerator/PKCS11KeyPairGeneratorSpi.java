/*
 * Implements the JCA key-pair generator SPI over a PKCS#11 token. initialize accepts only a
 * PKCS11KeyPairGeneratorParameterSpec whose mechanism equals this instance's, and copies its
 * templates, a clone of its password and its clearing flag. generateKeyPair opens a session
 * wrapped in LoginTrackingSession, logs in, optionally destroys a leftover unlabelled key, creates
 * the pair from the two templates, and wraps both keys with that session. Once the key-pair step
 * is reached, the initialized flag is cleared and the password blanked whether it succeeds or
 * fails, so initialize must run again for the next pair.
 */
package ru.meldator.pkcs11.provider.keyPairGenerator;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.algorithms.TokenKeyPairGenerator;
import ru.meldator.pkcs11.api.objects.Key;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectIterator;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;
import ru.meldator.pkcs11.api.objects.PrivateKey;
import ru.meldator.pkcs11.api.objects.PublicKey;
import ru.meldator.pkcs11.exception.TokenWriteProtectedException;
import ru.meldator.pkcs11.provider.LoginTrackingSession;
import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11PublicKey;

@ExcludeObfuscation
public class PKCS11KeyPairGeneratorSpi extends KeyPairGeneratorSpi {
	private Token token;
	/**
	 * True only between a successful initialize and the next key-pair attempt.
	 */
	private boolean initialized;
	private MechanismType mechanismType;
	private PublicKey publicKeyPrototype;
	private PrivateKey privateKeyPrototype;
	private char[] password;
	private boolean removeEmptyKeyPairs;

	PKCS11KeyPairGeneratorSpi(Token token, Mechanism mechanism) {
		this.token = token;
		mechanismType = mechanism.getType();
	}

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
		if(params instanceof PKCS11KeyPairGeneratorParameterSpec) {
			PKCS11KeyPairGeneratorParameterSpec parameterSpec = (PKCS11KeyPairGeneratorParameterSpec) params;
			MechanismType mechanismType = parameterSpec.getMechanismType();
			// For example, a spec built for the 512-bit GOST mechanism given to a 256-bit
			// generator fails here.
			if(this.mechanismType != mechanismType) {
				throw new IllegalArgumentException(String
						.format("Specified parameters %s are not supported by %s", params.getClass(), this.mechanismType));
			}
			// Templates are kept by reference, so setId or setLabel called on the spec afterwards
			// still affects the next generation.
			publicKeyPrototype = parameterSpec.getPublicKeyPrototype();
			privateKeyPrototype = parameterSpec.getPrivateKeyPrototype();
			// A copy, as the password is blanked after generation and the spec may serve again.
			char[] password = parameterSpec.getPassword();
			this.password = password != null ? password.clone() : null;
			removeEmptyKeyPairs = parameterSpec.isRemoveEmptyKeyPairs();
			initialized = true;
		} else {
			throw new IllegalArgumentException("Unsupported parameters type");
		}
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		// Only spec-based initialization is supported.
		throw new UnsupportedOperationException("Use initialize(AlgorithmParameterSpec, null) instead");
	}

	@Override
	public KeyPair generateKeyPair() {
		if(!initialized) {
			throw new IllegalStateException("Key pair generator is not initialized");
		} else {
			Session session = new LoginTrackingSession(token.openSession(true));
			try {
				return generateKeyPair(session);
			} catch (RuntimeException e) {
				try {
					session.close();
				} catch (Exception ignored) {
				}
				throw e;
			}
		}
	}

	private KeyPair generateKeyPair(Session session) {
		Mechanism mechanism = new Mechanism(mechanismType);
		// Login precedes both the optional cleanup and key creation, which run in this same
		// session.
		session.loginAsUser(password);
		if(removeEmptyKeyPairs) {
			PKCS11ObjectManager objectManager = session.getObjectManager();
			// An attribute-free PrivateKey acts as the search template; only the first match is
			// examined, and it is destroyed only if it has neither id nor label.
			PKCS11ObjectIterator<PrivateKey> privateKeyIterator = objectManager.find(new PrivateKey());
			try {
				if(privateKeyIterator.hasNext()) {
					PrivateKey privateKey = privateKeyIterator.next();
					if(privateKey.getId() == null && privateKey.getLabel() == null) {
						objectManager.destroy(privateKey);
					}
				}
			} finally {
				privateKeyIterator.close();
			}
			// The same single-object check repeats for public keys, whether or not a private key
			// was removed above.
			PKCS11ObjectIterator<PublicKey> publicKeyIterator = objectManager.find(new PublicKey());
			try {
				if(publicKeyIterator.hasNext()) {
					PublicKey publicKey = publicKeyIterator.next();
					if(publicKey.getId() == null && publicKey.getLabel() == null) {
						objectManager.destroy(publicKey);
					}
				}
			} finally {
				publicKeyIterator.close();
			}
		}
		try {
			TokenKeyPairGenerator keyPairGenerator = session.getKeyPairGenerator();
			try {
				// Index 0 is cast to the public key and index 1 to the private key, so the
				// generator must return them in that order.
				Key[] keyPair = keyPairGenerator.generateKeyPair(mechanism, publicKeyPrototype, privateKeyPrototype);
				PKCS11PublicKey publicKey = new PKCS11PublicKey(session, (PublicKey) keyPair[0]);
				PKCS11PrivateKey privateKey = new PKCS11PrivateKey(token, session, (PrivateKey) keyPair[1]);
				return new KeyPair(publicKey, privateKey);
			} catch (TokenWriteProtectedException e) {
				throw new TokenWriteProtectedException(
						"Cannot create key pair without user password.Use PKCS11KeyPairGeneratorParameterSpec.setPassword(char[]) to set password to token.");
			}
		} finally {
			// A second generateKeyPair without a new initialize therefore throws
			// IllegalStateException.
			initialized = false;
			if(password != null) {
				// Only this instance's clone is blanked; the spec's own copy is untouched.
				Arrays.fill(password, ' ');
			}
		}
	}
}
