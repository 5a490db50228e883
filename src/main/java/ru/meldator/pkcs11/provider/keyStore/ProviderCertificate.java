/*
 * Wraps an X.509 certificate so that it behaves as before, except that its public key comes from
 * this provider. The constructor re-imports the certificate's key through the provider's "PKCS11"
 * key factory and keeps the result. getPublicKey returns that stored key, and every other method
 * passes the call straight to the wrapped certificate. Validity checks, encodings, extensions and
 * signature verification therefore all reflect the wrapped certificate unchanged.
 */
package ru.meldator.pkcs11.provider.keyStore;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Set;

import ru.meldator.pkcs11.ViPNetPKCS11Provider;

final class ProviderCertificate
	extends X509Certificate
{
	/**
	 * Answers every call except getPublicKey; it is set once, in the constructor.
	 */
	private X509Certificate certificate;
	/**
	 * Starts as the certificate's own key and is replaced only if the conversion below succeeds.
	 */
	private PublicKey publicKey;

	/**
	 * The provider is used only here, to look up its key factory, and is not kept.
	 */
	public ProviderCertificate(
		ViPNetPKCS11Provider	provider,
		X509Certificate			certificate
		)
	{
		super();

		this.certificate = certificate;

		this.publicKey = certificate.getPublicKey();

		// Any exception leaves the certificate's own key in place, for example when there is no
		// factory for the key or the key has a null encoding, so a failed conversion does not fail
		// construction.
		try
		{
			byte[] publicKeyBytes = publicKey.getEncoded();

			KeyFactory keyFactory = KeyFactory.getInstance("PKCS11", provider);

			// The new key is built from the same X.509-encoded bytes, so it is the same key held
			// as an object of this provider.
			publicKey =
				keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
		}
		catch (Exception ignore)
		{}
	}



	public final void checkValidity()
		throws CertificateExpiredException, CertificateNotYetValidException
	{
		certificate.checkValidity();
	}


	public final void checkValidity(Date date)
		throws CertificateExpiredException, CertificateNotYetValidException
	{
		certificate.checkValidity(date);
	}


	public final int getVersion()
	{
		return certificate.getVersion();
	}


	public final BigInteger getSerialNumber()
	{
		return certificate.getSerialNumber();
	}


	public final Principal getIssuerDN()
	{
		return certificate.getIssuerDN();
	}


	public final Principal getSubjectDN()
	{
		return certificate.getSubjectDN();
	}


	public final Date getNotBefore()
	{
		return certificate.getNotBefore();
	}


	public final Date getNotAfter()
	{
		return certificate.getNotAfter();
	}


	public final byte[] getTBSCertificate()
		throws CertificateEncodingException
	{
		return certificate.getTBSCertificate();
	}


	public final byte[] getSignature()
	{
		return certificate.getSignature();
	}


	public final String getSigAlgName()
	{
		return certificate.getSigAlgName();
	}


	public final String getSigAlgOID()
	{
		return certificate.getSigAlgOID();
	}


	public final byte[] getSigAlgParams()
	{
		return certificate.getSigAlgParams();
	}


	public final boolean[] getIssuerUniqueID()
	{
		return certificate.getIssuerUniqueID();
	}


	public final boolean[] getSubjectUniqueID()
	{
		return certificate.getSubjectUniqueID();
	}


	public final boolean[] getKeyUsage()
	{
		return certificate.getKeyUsage();
	}


	public final int getBasicConstraints()
	{
		return certificate.getBasicConstraints();
	}


	public final byte[] getEncoded()
		throws CertificateEncodingException
	{
		return certificate.getEncoded();
	}


	public final void verify(PublicKey key)
		throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException
	{
		// Checks the wrapped certificate's signature with the caller's key; the converted key
		// stored above plays no part.
		certificate.verify(key);
	}


	public final void verify(PublicKey key, String sigProvider)
		throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException
	{
		certificate.verify(key, sigProvider);
	}


	public final String toString()
	{
		return certificate.toString();
	}


	/**
	 * Returns the key chosen in the constructor, so its class can differ from what
	 * certificate.getPublicKey() returns.
	 */
	public final PublicKey getPublicKey()
	{
		return publicKey;
	}


	public final boolean hasUnsupportedCriticalExtension()
	{
		return certificate.hasUnsupportedCriticalExtension();
	}


	public final Set<String> getCriticalExtensionOIDs()
	{
		return certificate.getCriticalExtensionOIDs();
	}


	public final Set<String> getNonCriticalExtensionOIDs()
	{
		return certificate.getNonCriticalExtensionOIDs();
	}


	public final byte[] getExtensionValue(String oid)
	{
		return certificate.getExtensionValue(oid);
	}
}


/* eof */
