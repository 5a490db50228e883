/*
 * MAC engine behind javax.crypto.Mac for the token's mechanisms. Init takes a provider secret key
 * and gets from it a token signature for the mechanism. Updates go through a MacBuffer that
 * batches bytes for the token, and doFinal returns the token's result. Later messages reuse the
 * same key and take up a new signature on demand.
 */
package ru.meldator.pkcs11.provider.mac;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;

import javax.crypto.MacSpi;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.algorithms.TokenSignature;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.provider.PKCS11SecretKey;

@ExcludeObfuscation
public class PKCS11MacSpi
	extends MacSpi
{
	private       final Token			token;
	private		  final Mechanism		mechanism;

	private		  MacBuffer mac;

	private		  PKCS11SecretKey key;

	/**
	 * MAC length in bytes for each mechanism, for example 8 for Magma and 64 for the 512-bit HMAC;
	 * any mechanism not listed reports 0.
	 */
	private static final HashMap<MechanismType, Integer> macLen;

	static
	{
		macLen = new HashMap<MechanismType, Integer>();

		macLen.put(MechanismType.CKM_MAGMA_MAC,            8);
		macLen.put(MechanismType.CKM_KUZNECHIK_MAC,       16);
		macLen.put(MechanismType.CKM_GOSTR3411_12_256_HMAC, 32);
		macLen.put(MechanismType.CKM_GOSTR3411_12_512_HMAC, 64);
		macLen.put(MechanismType.CKM_GOSTR3411_HMAC, 32);
	}



	public PKCS11MacSpi(
		Token			token,
		Mechanism		mechanism
		)
	{
		super();

		this.token = token;
		this.mechanism = mechanism;

		this.mac = new MacBuffer();
	}



	@Override
	protected int engineGetMacLength()
	{
		Integer macLength = macLen.get(mechanism.getType());

		if (macLength == null)
		{
			return 0;
		}

		return macLength;
	}



	@Override
	protected void engineInit(
		Key						key,
		AlgorithmParameterSpec	params
		)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// The key must supply token signatures, so any other key class is refused, with
		// IllegalArgumentException, before the key field changes.
		if (!(key instanceof PKCS11SecretKey))
		{
			throw new IllegalArgumentException(
				"Expected type of key:"
					+ PKCS11SecretKey.class.getName()
				);
		}

		// No parameters are supported, so any non-null spec is refused.
		if (params != null)
		{
			throw new InvalidAlgorithmParameterException("unknown parameter type");
		}

		this.key = (PKCS11SecretKey)key;

		TokenSignature mechanismSignature =
			this.key.getSignature(mechanism);

		mac.setSignature(mechanismSignature);
	}


	@Override
	protected void engineUpdate(byte input)
	{
		started().updateByte(input);
	}



	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		started().update(input, offset, len);
	}


	@Override
	protected byte[] engineDoFinal()
	{
		return started().doFinal();
	}



	@Override
	protected void engineReset()
	{
		// Ends any token operation and drops buffered input but keeps the key, so the next update
		// starts a new MAC under it.
		mac.reset();
	}



	/**
	 * After a doFinal or reset, the next message takes up a new signature on the key.
	 */
	private MacBuffer started()
	{
		if (!mac.hasSignature())
		{
			mac.setSignature(key.getSignature(mechanism));
		}

		return mac;
	}
}


/* eof */
