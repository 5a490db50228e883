/*
 * Implements the JCA key factory over a PKCS#11 token: GOST R 34.10 keys are decoded into
 * key-object templates, created as objects in a fresh session, and returned wrapped as Java keys.
 * Public input may be an X.509 SubjectPublicKeyInfo, a GostR3410EncodedKeySpec, or a
 * PKCS11PublicKeySpec naming an existing object by id; private input may be PKCS#8 or a
 * GostR3410EncodedKeySpec. Decoding picks the 2001, 2012-256 or 2012-512 branch by algorithm OID,
 * and the created object's key type is checked against the factory's own when one is set. Each
 * generate call opens its own session, which the returned key keeps; the session is closed here
 * only when a runtime exception escapes.
 */
package ru.meldator.pkcs11.provider.keyFactory;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.gost.GostR341001PublicKey;
import ru.meldator.asn1.gost.GostR341001PublicKeyParameters;
import ru.meldator.asn1.gost.GostR341012v256PublicKey;
import ru.meldator.asn1.gost.GostR341012v256PublicKeyParameters;
import ru.meldator.asn1.gost.GostR341012v512PublicKey;
import ru.meldator.asn1.gost.GostR341012v512PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.PrivateKeyInfo;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v512ParamSet;
import ru.meldator.crypto.gost3410.GostR3410EncodedKeySpec;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;
import ru.meldator.pkcs11.exception.KeyTypeInconsistentException;
import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11PublicKey;

@ExcludeObfuscation
public class PKCS11KeyFactorySpi extends KeyFactorySpi {

	/**
	 * Token on which each generate call opens its session.
	 */
	private final Token token;
	/**
	 * Expected key type. It is used for GostR3410EncodedKeySpec templates and passed to
	 * findPublicKey; null turns off the type check after object creation.
	 */
	private final KeyType keyType;

	public PKCS11KeyFactorySpi(Token token, KeyType keyType) {
		this.token = token;
		this.keyType = keyType;
	}

	/**
	 * Chooses a template source by spec class, then either creates a new session object from the
	 * template or, for PKCS11PublicKeySpec, looks up an existing one by id. A spec of any other
	 * class gives InvalidKeySpecException.
	 */
	@Override
	@SuppressWarnings("resource")
	public PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new InvalidKeySpecException("{keySpec} is null");
		}

		PublicKey publicKey = null;
		ru.meldator.pkcs11.api.objects.PublicKey keyTemplate = null;

		if (keySpec instanceof X509EncodedKeySpec) {
			byte[] key = ((X509EncodedKeySpec) keySpec).getEncoded();

			// An InvalidKeySpecException for an unknown algorithm OID is rethrown unchanged so its
			// message survives; ASN.1 decoding errors and any other exception are wrapped.
			try {
				keyTemplate = this.getPublicKeyTemplate(key);
			} catch (InvalidKeySpecException invalidKeySpec) {
				throw invalidKeySpec;
			} catch (Exception ex) {
				throw new InvalidKeySpecException("Unable to decode sybject public key info", ex);
			}
		} else if (keySpec instanceof GostR3410EncodedKeySpec) {
			try {
				// A public spec yields a public template from getKeyTemplate; any exception while
				// building or casting it is reported as InvalidKeySpecException.
				keyTemplate = (ru.meldator.pkcs11.api.objects.PublicKey) this.getKeyTemplate((GostR3410EncodedKeySpec) keySpec);
			} catch (Exception ex) {
				throw new InvalidKeySpecException("Unable to decode public key", ex);
			}
		}

		// Only the two encoded spec kinds produce a template, so PKCS11PublicKeySpec falls through
		// to the id lookup below.
		if (keyTemplate != null) {
			// Not closed on success, because the returned key holds this session.
			Session session = this.token.openSession(true);

			// KeyTypeInconsistentException from a type mismatch is unchecked, so it is caught here
			// too. The session is closed, and close errors are swallowed so the original exception
			// is the one thrown.
			try {
				publicKey = this.generatePublicKey(keyTemplate, session);
			} catch (RuntimeException ex) {
				try {
					session.close();
				} catch (Exception closeEx) {
				}
				throw ex;
			}
		} else if (keySpec instanceof PKCS11PublicKeySpec) {
			byte[] id = ((PKCS11PublicKeySpec) keySpec).getId();
			Session session = this.token.openSession(true);

			try {
				// The template carries only the id, which serves as the search criterion for an
				// existing object rather than as attributes for a new one.
				keyTemplate = new ru.meldator.pkcs11.api.objects.PublicKey();
				keyTemplate.setId(id);

				publicKey = ServiceFactory.ServiceBuilder.findPublicKey(this.keyType, keyTemplate, session);
			} catch (RuntimeException ex) {
				try {
					session.close();
				} catch (Exception closeEx) {
				}
				throw ex;
			}
		} else {
			throw new InvalidKeySpecException(String.format("unsupported key specification %s", keySpec.getClass().getName()));
		}

		return publicKey;
	}

	/**
	 * Same flow as engineGeneratePublic but without the id lookup: a GostR3410EncodedKeySpec or
	 * PKCS#8 spec becomes a template, which is created as an object in a new session.
	 */
	@Override
	@SuppressWarnings("resource")
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new InvalidKeySpecException("{keySpec} is null");
		}

		PrivateKey privateKey = null;

		ru.meldator.pkcs11.api.objects.PrivateKey keyTemplate = null;

		if (keySpec instanceof GostR3410EncodedKeySpec) {
			try {
				// A private template is expected here; any exception while building or casting it
				// is reported as InvalidKeySpecException.
				keyTemplate = (ru.meldator.pkcs11.api.objects.PrivateKey) this.getKeyTemplate((GostR3410EncodedKeySpec) keySpec);
			} catch (Exception ex) {
				throw new InvalidKeySpecException("Unable to decode private key", ex);
			}
		} else if (keySpec instanceof PKCS8EncodedKeySpec) {
			try {
				// Every PKCS#8 failure, including an unknown algorithm OID, is wrapped with the
				// same message, unlike the X.509 public path.
				keyTemplate = this.getPrivateKeyTemplate(((PKCS8EncodedKeySpec) keySpec).getEncoded());
			} catch (Exception ex) {
				throw new InvalidKeySpecException("Unable to decode private key", ex);
			}
		}

		// keyTemplate is null only for a spec of neither supported class, since each branch above
		// either assigns a non-null template or throws.
		if (keyTemplate != null) {
			// Kept open on success because the returned private key holds it; closed below only if
			// a runtime exception escapes.
			Session session = this.token.openSession(true);

			try {
				privateKey = this.generatePrivateKey(keyTemplate, session);
			} catch (RuntimeException ex) {
				try {
					session.close();
				} catch (Exception closeEx) {
				}
				throw ex;
			}
		} else {
			throw new InvalidKeySpecException(String.format("unsupported private key specification %s", keySpec.getClass().getName()));
		}

		return privateKey;
	}

	/**
	 * Accepts only PKCS11PublicKey, and only for a spec class that X509EncodedKeySpec can be
	 * assigned to. For example, asking for KeySpec.class or EncodedKeySpec.class also returns an
	 * X509EncodedKeySpec over getEncoded().
	 */
	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass) throws InvalidKeySpecException {
		if (key == null) {
			throw new InvalidKeySpecException("{key} is null");
		}

		if (keySpecClass == null) {
			throw new InvalidKeySpecException("{keySpecClass} is null");
		}

		if (key instanceof PKCS11PublicKey) {
			PKCS11PublicKey pkcs11PublicKey = (PKCS11PublicKey) key;

			if (keySpecClass.isAssignableFrom(X509EncodedKeySpec.class)) {
				return keySpecClass.cast(new X509EncodedKeySpec(pkcs11PublicKey.getEncoded()));
			}
		} else {
			// Private keys and keys of other classes are refused before the spec class is
			// considered.
			throw new InvalidKeySpecException(String.format("unsupported key %s (%s/%s)", key.getClass().getName(), key.getAlgorithm(), key.getFormat()));
		}

		// Reached for a PKCS11PublicKey when the requested class is not a supertype of
		// X509EncodedKeySpec.
		throw new InvalidKeySpecException(String.format("unsupported key specification %s", keySpecClass.getName()));
	}

	/**
	 * Throws the unchecked UnsupportedOperationException for every key instead of the declared
	 * InvalidKeyException.
	 */
	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		throw new UnsupportedOperationException("Unable to translate token keys");
	}

	/**
	 * Decodes SubjectPublicKeyInfo and dispatches on the algorithm OID to the 2001, 2012-256 or
	 * 2012-512 helper. parameters holds the encoded AlgorithmIdentifier parameters and key holds
	 * the subjectPublicKey contents; the helper decodes both further. Any other OID gives
	 * InvalidKeySpecException.
	 */
	private ru.meldator.pkcs11.api.objects.PublicKey getPublicKeyTemplate(byte[] publicKey) throws IOException, InvalidKeySpecException {
		SubjectPublicKeyInfo subjectPublicKeyInfo = Asn1.decode(publicKey, SubjectPublicKeyInfo.class);
		AlgorithmIdentifier algorithm = subjectPublicKeyInfo.getAlgorithm();
		ObjectIdentifier identifier = algorithm.getIdentifier();
		byte[] parameters = algorithm.getParameters();
		byte[] key = subjectPublicKeyInfo.getKey();

		if (GOSTObjectIdentifiers.id_GostR3410_2001.equals(algorithm.getIdentifier())) {
			return this.getGost3410PublicKeyTemplate(parameters, key);
		} else if (TK26ObjectIdentifiers.id_tc26_gost3410_12_256.equals(algorithm.getIdentifier())) {
			return this.getGost341012_256PublicKeyTemplate(parameters, key);
		} else if (TK26ObjectIdentifiers.id_tc26_gost3410_12_512.equals(algorithm.getIdentifier())) {
			return this.getGost341012_512PublicKeyTemplate(parameters, key);
		} else {
			throw new InvalidKeySpecException("Unsupported algorithm identifier:" + identifier);
		}
	}

	/**
	 * Decodes PKCS#8 PrivateKeyInfo and builds a private template by algorithm OID. Unlike the
	 * public path, the private key octets go into the template unchanged, without a further
	 * decode.
	 */
	private ru.meldator.pkcs11.api.objects.PrivateKey getPrivateKeyTemplate(byte[] privateKeyInfo) throws IOException, InvalidKeySpecException {
		PrivateKeyInfo key = Asn1.decode(privateKeyInfo, PrivateKeyInfo.class);
		AlgorithmIdentifier algorithmIdentifier = key.getPrivateKeyAlgorithm();

		ObjectIdentifier identifier = algorithmIdentifier.getIdentifier();
		byte[] parameters = algorithmIdentifier.getParameters();
		byte[] privateKey = key.getPrivateKey();

		if (GOSTObjectIdentifiers.id_GostR3410_2001.equals(algorithmIdentifier.getIdentifier())) {
			GostR341001PublicKeyParameters gostParameters = Asn1.decode(parameters, GostR341001PublicKeyParameters.class);
			// The decoded parameter-set OID is mapped through tryValueOf, and the mapped set's
			// identifier is what the template stores.
			GostR341001ParamSet paramSet = GostR341001ParamSet.tryValueOf(gostParameters.getPublicKeyParamSet());
			ObjectIdentifier algorithmParameters = paramSet.getIdentifier();
			ObjectIdentifier algorithmDigest = gostParameters.getDigestParamSet();

			return this.getGost3410PrivateKey(KeyType.GOSTR3410, algorithmParameters, algorithmDigest, privateKey);
		} else if (TK26ObjectIdentifiers.id_tc26_gost3410_12_256.equals(algorithmIdentifier.getIdentifier())) {
			GostR341012v256PublicKeyParameters gostParameters = Asn1.decode(parameters, GostR341012v256PublicKeyParameters.class);
			GostR341012v256ParamSet paramSet = GostR341012v256ParamSet.tryValueOf(gostParameters.getPublicKeyParamSet());
			ObjectIdentifier algorithmParameters = paramSet.getIdentifier();
			ObjectIdentifier algorithmDigest = gostParameters.getDigestParamSet();

			return this.getGost3410PrivateKey(KeyType.GOSTR3410_256, algorithmParameters, algorithmDigest, privateKey);
		} else if (TK26ObjectIdentifiers.id_tc26_gost3410_12_512.equals(algorithmIdentifier.getIdentifier())) {
			GostR341012v512PublicKeyParameters gostParameters = Asn1.decode(parameters, GostR341012v512PublicKeyParameters.class);
			GostR341012v512ParamSet paramSet = GostR341012v512ParamSet.tryValueOf(gostParameters.getPublicKeyParamSet());
			ObjectIdentifier algorithmOid = paramSet.getIdentifier();
			// This branch ignores any digest parameter set in the encoding and uses the 512-bit
			// GOST R 34.11-2012 identifier.
			ObjectIdentifier algorithmDigest = TK26ObjectIdentifiers.id_tc26_gost3411_12_512;

			return this.getGost3410PrivateKey(KeyType.GOSTR3410_512, algorithmOid, algorithmDigest, privateKey);
		} else {
			throw new InvalidKeySpecException("Unsupported algorithm identifier:" + identifier);
		}
	}

	/**
	 * Uses the factory's own key type, not one derived from the spec. Returns a public or private
	 * template according to isPublic, and the caller casts it to the kind it expects.
	 */
	private ru.meldator.pkcs11.api.objects.Key getKeyTemplate(GostR3410EncodedKeySpec gostKey) {
		KeyType keyType = this.keyType;

		if (gostKey.isPublic()) {
			return this.getGost3410PublicKey(keyType, gostKey.getIdentifier(), gostKey.getDigestParamSet(), gostKey.getKey());
		} else {
			return this.getGost3410PrivateKey(keyType, gostKey.getIdentifier(), gostKey.getDigestParamSet(), gostKey.getKey());
		}
	}

	/**
	 * Template for a public key object carrying its value: non-sensitive, extractable, with both
	 * GOST parameter-set attributes and the raw key bytes. Token storage is set later by
	 * generatePublicKey.
	 */
	private ru.meldator.pkcs11.api.objects.PublicKey getGost3410PublicKey(KeyType keyType, ObjectIdentifier identifier, ObjectIdentifier digest,
			byte[] key) {
		ru.meldator.pkcs11.api.objects.PublicKey keyTemplate = new ru.meldator.pkcs11.api.objects.PublicKey();
		keyTemplate.setKeyType(keyType);
		keyTemplate.setSensitive(false);
		keyTemplate.setExtractable(true);
		keyTemplate.setGost3410ParamSet(identifier);
		keyTemplate.setGost3411ParamSet(digest);
		keyTemplate.setValue(key);
		return keyTemplate;
	}

	/**
	 * Private counterpart of getGost3410PublicKey with identical attribute settings, including
	 * non-sensitive and extractable.
	 */
	private ru.meldator.pkcs11.api.objects.PrivateKey getGost3410PrivateKey(KeyType keyType, ObjectIdentifier identifier, ObjectIdentifier digest,
			byte[] key) {
		ru.meldator.pkcs11.api.objects.PrivateKey keyTemplate = new ru.meldator.pkcs11.api.objects.PrivateKey();
		keyTemplate.setKeyType(keyType);
		keyTemplate.setSensitive(false);
		keyTemplate.setExtractable(true);
		keyTemplate.setGost3410ParamSet(identifier);
		keyTemplate.setGost3411ParamSet(digest);
		keyTemplate.setValue(key);
		return keyTemplate;
	}

	private ru.meldator.pkcs11.api.objects.PublicKey getGost3410PublicKeyTemplate(byte[] parameters, byte[] key) throws IOException {
		GostR341001PublicKeyParameters gostParameters = Asn1.decode(parameters, GostR341001PublicKeyParameters.class);
		GostR341001ParamSet paramSet = GostR341001ParamSet.tryValueOf(gostParameters.getPublicKeyParamSet());
		ObjectIdentifier algorithmParameters = paramSet.getIdentifier();
		ObjectIdentifier algorithmDigest = gostParameters.getDigestParamSet();

		// The subjectPublicKey contents are themselves ASN.1; they are decoded as
		// GostR341001PublicKey to get the raw key bytes stored as the value.
		GostR341001PublicKey gostPublicKey = Asn1.decode(key, GostR341001PublicKey.class);
		return this.getGost3410PublicKey(KeyType.GOSTR3410, algorithmParameters, algorithmDigest, gostPublicKey.getKey());
	}

	private ru.meldator.pkcs11.api.objects.PublicKey getGost341012_256PublicKeyTemplate(byte[] parameters, byte[] key) throws IOException {
		GostR341012v256PublicKeyParameters gostParameters = Asn1.decode(parameters, GostR341012v256PublicKeyParameters.class);
		GostR341012v256ParamSet paramSet = GostR341012v256ParamSet.tryValueOf(gostParameters.getPublicKeyParamSet());
		ObjectIdentifier algorithmParameters = paramSet.getIdentifier();
		ObjectIdentifier algorithmDigest = gostParameters.getDigestParamSet();
		// A missing digest parameter set defaults to the 256-bit GOST R 34.11-2012 identifier, so
		// setGost3411ParamSet never receives null on this path.
		if (algorithmDigest == null) {
			algorithmDigest = TK26ObjectIdentifiers.id_tc26_gost3411_12_256;
		}

		GostR341012v256PublicKey gostPublicKey = Asn1.decode(key, GostR341012v256PublicKey.class);
		return this.getGost3410PublicKey(KeyType.GOSTR3410_256, algorithmParameters, algorithmDigest, gostPublicKey.getKey());
	}

	private ru.meldator.pkcs11.api.objects.PublicKey getGost341012_512PublicKeyTemplate(byte[] parameters, byte[] key) throws IOException {
		GostR341012v512PublicKeyParameters gostParameters = Asn1.decode(parameters, GostR341012v512PublicKeyParameters.class);
		GostR341012v512ParamSet paramSet = GostR341012v512ParamSet.tryValueOf(gostParameters.getPublicKeyParamSet());
		ObjectIdentifier algorithmParameters = paramSet.getIdentifier();
		// As in the private 512-bit path, the digest parameter set is fixed rather than read from
		// the encoding.
		ObjectIdentifier algorithmDigest = TK26ObjectIdentifiers.id_tc26_gost3411_12_512;

		GostR341012v512PublicKey gostPublicKey = Asn1.decode(key, GostR341012v512PublicKey.class);
		return this.getGost3410PublicKey(KeyType.GOSTR3410_512, algorithmParameters, algorithmDigest, gostPublicKey.getKey());
	}

	/**
	 * Creates the template as an object in the given session and compares the object's reported
	 * key type with the factory's; a null factory type accepts any type.
	 */
	private PublicKey generatePublicKey(ru.meldator.pkcs11.api.objects.PublicKey keyTemplate, Session session) {
		PKCS11ObjectManager objectManager = session.getObjectManager();
		// Set on the template just before creation, whatever the spec said, so the object is not
		// stored inside the token.
		keyTemplate.setInsideToken(false);

		ru.meldator.pkcs11.api.objects.PublicKey publicKey = objectManager.create(keyTemplate);

		KeyType expectedKeyType = this.keyType;
		if (expectedKeyType != null && expectedKeyType != publicKey.getKeyType()) {
			// The created object is destroyed before throwing so a mismatch leaves nothing in the
			// session. The exception is unchecked, and the caller then closes the session.
			objectManager.destroy(publicKey);
			throw new KeyTypeInconsistentException(
					String.format("Actual (%s) and expected (%s) key type values are different", expectedKeyType, publicKey.getKeyType()));
		}

		// The session stays open and is handed to the wrapper together with the created object.
		return new PKCS11PublicKey(session, publicKey, true);
	}

	/**
	 * Same creation and key-type check as generatePublicKey, applied to private key objects.
	 */
	private PrivateKey generatePrivateKey(ru.meldator.pkcs11.api.objects.PrivateKey keyTemplate, Session session) {
		PKCS11ObjectManager objectManager = session.getObjectManager();
		keyTemplate.setInsideToken(false);

		ru.meldator.pkcs11.api.objects.PrivateKey privateKey = objectManager.create(keyTemplate);

		KeyType expectedKeyType = this.keyType;
		if (expectedKeyType != null && expectedKeyType != privateKey.getKeyType()) {
			objectManager.destroy(privateKey);
			throw new KeyTypeInconsistentException(
					String.format("Actual (%s) and expected (%s) key type values are different", expectedKeyType, privateKey.getKeyType()));
		}

		// Unlike the public wrapper, the private one also receives the token.
		return new PKCS11PrivateKey(this.token, session, privateKey);
	}
}
