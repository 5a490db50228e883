/*
 * Adapts JCA Signature calls to one SignatureOperation at a time, kept in a field and rebuilt
 * lazily by operation(). Each init method records its key and clears the other one, so operation()
 * knows whether to start signing or verifying. engineSign and engineVerify drop the operation
 * afterwards, even when they throw, so the next update starts over with the same key.
 */
package ru.meldator.pkcs11.provider.signature;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11PublicKey;

/**
 * Signature over this provider's token keys. Every init, and the first update or finish after a
 * sign or verify, starts a new operation on the key: the caller's hash is buffered for the NONEwith
 * names, the raw mechanism signs a token hash, and the combined mechanisms stream the data to the
 * token.
 */
@ExcludeObfuscation
public class PKCS11SignatureSpi extends SignatureSpi {

    private final String algorithm;
    private final Mechanism mechanism;
    /**
     * Null between a finished sign or verify and the next use. After any init, exactly one of
     * privateKey and publicKey is set.
     */
    private SignatureOperation operation;
    private PKCS11PrivateKey privateKey;
    private PKCS11PublicKey publicKey;

    PKCS11SignatureSpi(String algorithm, Mechanism mechanism) {
        this.algorithm = algorithm;
        this.mechanism = mechanism;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof PKCS11PrivateKey)) {
            throw new InvalidKeyException("Unsupported key!");
        }
        this.privateKey = (PKCS11PrivateKey) privateKey;
        this.publicKey = null;
        // Dropping the old operation and calling operation() right away means any error from the
        // new operation's initSign shows up at init rather than at the first update. It also
        // discards data fed before this init.
        operation = null;
        operation();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof PKCS11PublicKey)) {
            throw new InvalidKeyException("Unsupported key!");
        }
        this.privateKey = null;
        this.publicKey = (PKCS11PublicKey) publicKey;
        operation = null;
        operation();
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[] {b}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] data, int offset, int len) throws SignatureException {
        operation().update(data, offset, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            return operation().sign();
        } finally {
            // Cleared in finally, so a failed sign leaves no half-used operation behind.
            operation = null;
        }
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        try {
            return operation().verify(signature);
        } finally {
            operation = null;
        }
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException("No parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("No parameters");
    }

    private SignatureOperation operation() {
        if (operation == null) {
            operation = newOperation();
            if (privateKey != null) {
                operation.initSign(privateKey);
            } else {
                operation.initVerify(publicKey);
            }
        }
        return operation;
    }

    /**
     * The NONEwith prefix is checked first, so NONEwithGOST3410-2001 buffers even though it is
     * registered with CKM_GOSTR3410. Only GOST3411-94withGOST3410-2001 gets the token hash with
     * CKM_GOSTR3411, and the two GOST3411-2012 names fall back to their combined mechanisms.
     */
    private SignatureOperation newOperation() {
        if (algorithm.startsWith("NONEwith")) {
            return new BufferingSignature(mechanism);
        } else if (mechanism.getType() == MechanismType.CKM_GOSTR3410) {
            return new DigestSignature(mechanism, new Mechanism(MechanismType.CKM_GOSTR3411));
        }
        return new FallbackSignature(mechanism);
    }
}
