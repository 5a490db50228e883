/*
 * Wraps an existing X.509 certificate together with a flag, so the certificate can go wherever an
 * X509Certificate is expected while the flag travels with it. Every abstract method is answered by
 * forwarding to the wrapped certificate, and the wrapper holds no state besides its two final
 * fields. Equality and hashing come from the inherited Certificate methods, which compare
 * getEncoded results. So a spec equals any certificate with the same encoding, whatever its flag.
 */
package ru.meldator.pkcs11.provider.keyStore;

import java.math.BigInteger;
import java.security.InvalidKeyException;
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
import java.util.Date;
import java.util.Set;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * A certificate to be stored by the key store, with a flag that keeps it as a session object
 * (temporary) instead of on the token. Every query is answered by the wrapped certificate.
 */
@ExcludeObfuscation
public final class PKCS11X509CertificateSpec extends X509Certificate {

    /**
     * Must be non-null: every forwarding method dereferences it. A null here would show up later,
     * as a NullPointerException from whichever query runs first.
     */
    private final X509Certificate certificate;
    /**
     * Only read back through isTemporary; no method of the wrapper itself consults it.
     */
    private final boolean temporary;

    public PKCS11X509CertificateSpec(X509Certificate certificate, boolean temporary) {
        this.certificate = certificate;
        this.temporary = temporary;
    }

    /**
     * Gives the unwrapped certificate, for code that needs the original object rather than this
     * forwarding view.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /**
     * Both validity checks use the wrapped certificate's dates; this no-argument form checks
     * against the current time.
     */
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity(date);
    }

    public int getVersion() { return certificate.getVersion(); }

    public BigInteger getSerialNumber() { return certificate.getSerialNumber(); }

    public Principal getIssuerDN() { return certificate.getIssuerDN(); }

    public Principal getSubjectDN() { return certificate.getSubjectDN(); }

    public Date getNotBefore() { return certificate.getNotBefore(); }

    public Date getNotAfter() { return certificate.getNotAfter(); }

    public byte[] getTBSCertificate() throws CertificateEncodingException { return certificate.getTBSCertificate(); }

    public byte[] getSignature() { return certificate.getSignature(); }

    public String getSigAlgName() { return certificate.getSigAlgName(); }

    public String getSigAlgOID() { return certificate.getSigAlgOID(); }

    public byte[] getSigAlgParams() { return certificate.getSigAlgParams(); }

    public boolean[] getIssuerUniqueID() { return certificate.getIssuerUniqueID(); }

    public boolean[] getSubjectUniqueID() { return certificate.getSubjectUniqueID(); }

    public boolean[] getKeyUsage() { return certificate.getKeyUsage(); }

    public int getBasicConstraints() { return certificate.getBasicConstraints(); }

    /**
     * Returns the wrapped certificate's encoding as it is, so the stored bytes carry no trace of
     * the temporary flag.
     */
    public byte[] getEncoded() throws CertificateEncodingException { return certificate.getEncoded(); }

    /**
     * Verification belongs entirely to the wrapped certificate; both overloads pass their
     * arguments through untouched and let its checked exceptions propagate.
     */
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        certificate.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(key, sigProvider);
    }

    /**
     * Prints the wrapped certificate only, so the flag does not appear in the text.
     */
    public String toString() { return certificate.toString(); }

    public PublicKey getPublicKey() { return certificate.getPublicKey(); }

    public boolean hasUnsupportedCriticalExtension() { return certificate.hasUnsupportedCriticalExtension(); }

    public Set<String> getCriticalExtensionOIDs() { return certificate.getCriticalExtensionOIDs(); }

    public Set<String> getNonCriticalExtensionOIDs() { return certificate.getNonCriticalExtensionOIDs(); }

    public byte[] getExtensionValue(String oid) { return certificate.getExtensionValue(oid); }
}
