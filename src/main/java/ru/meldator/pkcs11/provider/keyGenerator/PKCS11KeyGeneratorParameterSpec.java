/*
 * Holds what a caller passes to the symmetric key generator: the mechanism, a SecretKey template
 * filled at construction, an optional PIN, and the id, label and usage flags. The constructors fix
 * the mechanism and template, and the setters only record values. PKCS11KeyGeneratorSpi reads
 * these during init and writes id, label and flags onto the template itself.
 */
package ru.meldator.pkcs11.provider.keyGenerator;

import java.security.spec.AlgorithmParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3412.Gost3412ParamSet;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.api.objects.SecretKey;

@ExcludeObfuscation
public final class PKCS11KeyGeneratorParameterSpec implements AlgorithmParameterSpec {
	private final MechanismType mechanismType;
	/**
	 * Returned by reference from getKeyPrototype, so the generator's init modifies this same
	 * instance.
	 */
	private final SecretKey keyPrototype;
	private char[] pin;
	private byte[] id;
	private String label;
	private boolean isToken;
	private boolean isEncrypt;
	private boolean isSign;

	/**
	 * Always selects the GOST 28147-89 key-generation mechanism; the key is extractable and not
	 * sensitive, and no PIN is set, so generation skips the login.
	 */
	public PKCS11KeyGeneratorParameterSpec(Gost28147ParamSet paramSet) {
		mechanismType = MechanismType.CKM_GOST28147_KEY_GEN;
		keyPrototype = new SecretKey();
		keyPrototype.setGost28147ParamSet(paramSet.getIdentifier());
		keyPrototype.setExtractable(true);
		keyPrototype.setSensitive(false);
	}

	/**
	 * The mechanism comes from the caller and must equal the generator's own, or init rejects the
	 * spec. A null paramSet leaves the parameter-set attribute unset.
	 */
	public PKCS11KeyGeneratorParameterSpec(Gost3412ParamSet paramSet, MechanismType mechanismType, char[] pin) {
		this.mechanismType = mechanismType;
		keyPrototype = new SecretKey();
		if(paramSet != null){
			keyPrototype.setGost28147ParamSet(paramSet.getIdentifier());
		}
		keyPrototype.setExtractable(true);
		keyPrototype.setSensitive(false);
		// The array is stored as given; later changes to the caller's array show through.
		this.pin = pin;
	}

	final MechanismType getMechanismType() {
		return mechanismType;
	}

	final SecretKey getKeyPrototype() {
		return keyPrototype;
	}

	public final char[] getPin() {
		return pin;
	}

	final byte[] getId() {
		return id;
	}

	public final void setId(byte[] id) {
		this.id = id;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final boolean isToken() {
		return isToken;
	}

	public final void setToken(boolean isToken) {
		this.isToken = isToken;
	}

	public final boolean isEncrypt() {
		return isEncrypt;
	}

	public final void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}

	public final boolean isSign() {
		return isSign;
	}

	public final void setSign(boolean isSign) {
		this.isSign = isSign;
	}
}
