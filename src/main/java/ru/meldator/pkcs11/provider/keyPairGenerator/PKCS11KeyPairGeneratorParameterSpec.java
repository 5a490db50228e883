/*
 * Describes how the key-pair generator should create a pair: the mechanism, public and private key
 * templates, an optional password, and a flag for clearing leftover unlabelled keys. Every
 * constructor runs through the private mechanism-only constructor, which marks both templates as
 * inside the token. The GOST constructors then fill curve, hash and usage attributes through a
 * shared helper. The id, label and token setters write into both templates at once, while
 * PKCS11KeyPairGeneratorSpi reads password and flag during initialize.
 */
package ru.meldator.pkcs11.provider.keyPairGenerator;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v512ParamSet;
import ru.meldator.crypto.gost3410.GostR3410ECParamSet;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.api.objects.PrivateKey;
import ru.meldator.pkcs11.api.objects.PublicKey;

@ExcludeObfuscation
public final class PKCS11KeyPairGeneratorParameterSpec implements AlgorithmParameterSpec {
	private final MechanismType mechanismType;
	private final PublicKey publicKeyPrototype;
	private final PrivateKey privateKeyPrototype;
	/**
	 * Set only through setPassword, which stores a copy; null until then.
	 */
	private char[] password;
	/**
	 * When true, generation first removes a stored key that has neither id nor label before
	 * creating the new pair.
	 */
	private boolean removeEmptyKeyPairs;

	/**
	 * Base for all constructors; both templates start with setInsideToken(true) and the callers
	 * add attributes on top.
	 */
	private PKCS11KeyPairGeneratorParameterSpec(MechanismType mechanismType) {
		this.mechanismType = mechanismType;
		publicKeyPrototype = new PublicKey();
		publicKeyPrototype.setInsideToken(true);
		privateKeyPrototype = new PrivateKey();
		privateKeyPrototype.setInsideToken(true);
	}

	/**
	 * Each GOST constructor picks the mechanism matching its parameter-set class, and the shared
	 * constructor derives key type and hash set from that same class, keeping the two consistent.
	 */
	public PKCS11KeyPairGeneratorParameterSpec(GostR341001ParamSet paramSet) {
		this(MechanismType.CKM_GOSTR3410_KEY_PAIR_GEN, paramSet);
	}

	public PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet paramSet) {
		this(MechanismType.CKM_GOSTR3410_256_KEY_PAIR_GEN, paramSet);
	}

	public PKCS11KeyPairGeneratorParameterSpec(GostR341012v512ParamSet paramSet) {
		this(MechanismType.CKM_GOSTR3410_512_KEY_PAIR_GEN, paramSet);
	}

	public PKCS11KeyPairGeneratorParameterSpec(RsaParamSpec paramSet) {
		this(MechanismType.CKM_RSA_PKCS_KEY_PAIR_GEN);
		byte[] exponentBytes = ((BigInteger) null).toByteArray();
		publicKeyPrototype.setPublicExponent(null, exponentBytes.length);
		publicKeyPrototype.setModulusSize(0);
	}

	/**
	 * All three of these overloads take a ServiceBuilder, so the extra byte or char parameter is
	 * what lets Java tell them apart; each only sets the mechanism.
	 */
	public PKCS11KeyPairGeneratorParameterSpec(ServiceFactory.ServiceBuilder paramSet, byte dsaKeyPairGen) {
		this(MechanismType.CKM_DSA_KEY_PAIR_GEN);
	}

	public PKCS11KeyPairGeneratorParameterSpec(ServiceFactory.ServiceBuilder paramSet, char dhPkcsKeyPairGen) {
		this(MechanismType.CKM_DH_PKCS_KEY_PAIR_GEN);
	}

	public PKCS11KeyPairGeneratorParameterSpec(ServiceFactory.ServiceBuilder paramSet) {
		this(MechanismType.CKM_ECDSA_KEY_PAIR_GEN);
	}

	/**
	 * Shared setup for the GOST curves. The public key is non-private, extractable and
	 * non-sensitive; the private key is sensitive and not extractable. Key type and hash parameter
	 * set follow the concrete paramSet class. The private key only signs and the public key only
	 * verifies.
	 */
	private PKCS11KeyPairGeneratorParameterSpec(MechanismType mechanismType, GostR3410ECParamSet paramSet) {
		this(mechanismType);
		publicKeyPrototype.setGost3410ParamSet(paramSet.getIdentifier());
		publicKeyPrototype.setToken(true);
		publicKeyPrototype.setPrivate(false);
		publicKeyPrototype.setExtractable(true);
		publicKeyPrototype.setSensitive(false);
		privateKeyPrototype.setToken(true);
		privateKeyPrototype.setPrivate(true);
		privateKeyPrototype.setGost3410ParamSet(paramSet.getIdentifier());
		privateKeyPrototype.setExtractable(false);
		privateKeyPrototype.setSensitive(true);
		// A GostR3410ECParamSet of any other subclass matches none of these branches and leaves
		// key type and hash parameter set unset on both templates.
		if(paramSet instanceof GostR341001ParamSet) {
			publicKeyPrototype.setKeyType(KeyType.GOSTR3410);
			publicKeyPrototype.setGost3411ParamSet(GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet);
			privateKeyPrototype.setKeyType(KeyType.GOSTR3410);
			privateKeyPrototype.setGost3411ParamSet(GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet);
		} else if(paramSet instanceof GostR341012v256ParamSet) {
			publicKeyPrototype.setKeyType(KeyType.GOSTR3410_256);
			publicKeyPrototype.setGost3411ParamSet(TK26ObjectIdentifiers.id_tc26_gost3411_12_256);
			privateKeyPrototype.setKeyType(KeyType.GOSTR3410_256);
			privateKeyPrototype.setGost3411ParamSet(TK26ObjectIdentifiers.id_tc26_gost3411_12_256);
		} else if(paramSet instanceof GostR341012v512ParamSet) {
			publicKeyPrototype.setKeyType(KeyType.GOSTR3410_512);
			publicKeyPrototype.setGost3411ParamSet(TK26ObjectIdentifiers.id_tc26_gost3411_12_512);
			privateKeyPrototype.setKeyType(KeyType.GOSTR3410_512);
			privateKeyPrototype.setGost3411ParamSet(TK26ObjectIdentifiers.id_tc26_gost3411_12_512);
		}
		privateKeyPrototype.setSignMessages(true);
		publicKeyPrototype.setVerifySignature(true);
	}

	final MechanismType getMechanismType() {
		return mechanismType;
	}

	final PublicKey getPublicKeyPrototype() {
		return publicKeyPrototype;
	}

	final PrivateKey getPrivateKeyPrototype() {
		return privateKeyPrototype;
	}

	/**
	 * Returns the stored array itself; the generator clones it before use.
	 */
	final char[] getPassword() {
		return password;
	}

	/**
	 * Clones the argument, so later edits to the caller's array do not reach the spec; a null
	 * argument throws NullPointerException.
	 */
	public final void setPassword(char[] password) {
		this.password = password.clone();
	}

	final boolean isRemoveEmptyKeyPairs() {
		return removeEmptyKeyPairs;
	}

	public final void setRemoveEmptyKeyPairs(boolean removeEmptyKeyPairs) {
		this.removeEmptyKeyPairs = removeEmptyKeyPairs;
	}

	/**
	 * Both templates always receive the same value here, and the label and token setters below
	 * follow the same rule.
	 */
	public final void setId(byte[] id) {
		privateKeyPrototype.setId(id);
		publicKeyPrototype.setId(id);
	}

	public final void setLabel(String label) {
		privateKeyPrototype.setLabel(label);
		publicKeyPrototype.setLabel(label);
	}

	/**
	 * Replaces the setToken(true) the GOST constructors apply; the base constructor's
	 * setInsideToken(true) is a separate call and stays as set.
	 */
	public final void setToken(boolean token) {
		privateKeyPrototype.setToken(token);
		publicKeyPrototype.setToken(token);
	}
}
