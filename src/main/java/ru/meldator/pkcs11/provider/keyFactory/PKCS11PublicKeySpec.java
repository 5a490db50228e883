/*
 * Key spec naming an existing token public key by id, for
 * PKCS11KeyFactorySpi.engineGeneratePublic. A null id is rejected, and the array is copied on
 * construction and on every read.
 */
package ru.meldator.pkcs11.provider.keyFactory;

import java.security.spec.KeySpec;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public class PKCS11PublicKeySpec implements KeySpec {

	private byte[] id;

	public PKCS11PublicKeySpec(byte[] id) {
		if (id == null) {
			throw new IllegalArgumentException("{id} is null");
		}
		this.id = id.clone();
	}

	public byte[] getId() {
		return this.id.clone();
	}
}
