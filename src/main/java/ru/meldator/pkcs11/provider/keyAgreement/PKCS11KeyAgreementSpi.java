/*
 * Performs two-party key agreement on a token. A token private key and an eight-byte ukm set the
 * state, the peer public key builds a derive mechanism, and the private key's derivator makes the
 * shared key on the token. Calls must run in this order: engineInit with an IvParameterSpec, then
 * one engineDoPhase with lastPhase true, then one engineGenerateSecret. Each generate clears the
 * public key, so another phase is needed before the next secret, while the private key and ukm
 * stay until re-init or dispose. The result is either the derived key's value bytes or a
 * PKCS11SecretKey wrapping the derived object.
 */
package ru.meldator.pkcs11.provider.keyAgreement;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.api.objects.SecretKey;
import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11SecretKey;
import ru.meldator.pkcs11.provider.keyStore.objects.KeyDerivator;

@ExcludeObfuscation
public class PKCS11KeyAgreementSpi extends KeyAgreementSpi implements Disposable {

    /**
     * Eight zero bytes, used only to reject an all-zero IV.
     */
    private static final byte[] ZERO_UKM = new byte[8];

    /** Тип ключевого механизма, используемого для согласования ключа. */
    private MechanismType mechanismType;
    /** Инициализированный закрытый ключ. */
    private PKCS11PrivateKey privateKey;
    /** Принятый при последнем вызове {@link #engineDoPhase(Key, boolean)} открытый ключ. */
    private PublicKey publicKey;
    /**
     * Copy of the IV. It stays null until a valid IV has been accepted, and engineDoPhase checks
     * for that.
     */
    private byte[] ukm;
    /**
     * Built by engineDoPhase and read by both engineGenerateSecret methods; each new phase
     * replaces it.
     */
    private Mechanism mechanism;
    private SecretKey keyPrototype;

    /**
     * Stores the mechanism type only. The object cannot be used until engineInit is called with
     * parameters.
     */
    public PKCS11KeyAgreementSpi(MechanismType mechanismType) {
        this.mechanismType = mechanismType;
    }

    /**
     * Without parameters there is no IV, so a non-null key is always rejected. A null key just
     * clears the state.
     */
    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        if (key == null) {
            dispose();
            return;
        }
        throw new UnsupportedOperationException("GOST3410-2001DH key agreement must be initialized using an IvParameterSpec");
    }

    /**
     * The private key is stored and ukm is cleared before the parameters are checked. A bad IV
     * therefore leaves ukm null, and engineDoPhase refuses to run until a later init succeeds. The
     * SecureRandom is not used.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key == null) {
            dispose();
            return;
        }
        if (!(key instanceof PKCS11PrivateKey)) {
            throw new InvalidKeyException(String.format("unsupported %s/%s private key", key.getAlgorithm(), key.getFormat()));
        }
        final PKCS11PrivateKey privateKey = (PKCS11PrivateKey) key;
        if (privateKey.isDisposed()) {
            throw new InvalidKeyException("key is disposed");
        }
        this.privateKey = privateKey;
        this.ukm = null;
        if (!(params instanceof IvParameterSpec)) {
            throw new InvalidAlgorithmParameterException("GOST3410-2001DH key agreement must be initialized using an IvParameterSpec");
        }
        final IvParameterSpec ivParameterSpec = (IvParameterSpec) params;
        final byte[] iv = ivParameterSpec.getIV();
        if (iv.length != 8) {
            throw new InvalidAlgorithmParameterException("IV length is not 8 bytes");
        }
        if (Arrays.equals(iv, ZERO_UKM)) {
            throw new InvalidAlgorithmParameterException("IV is zero");
        }
        // Cloned so that later changes to the caller's array do not alter the stored value.
        this.ukm = iv.clone();
        // Drops any earlier peer key, so the new init starts with no phase done.
        engineReset();
    }

    void engineReset() {
        this.publicKey = null;
    }

    /**
     * Checks the state before the key, and the key type before lastPhase. It only prepares the
     * mechanism and the key template, while derivation happens in engineGenerateSecret. It returns
     * null whenever it does not throw.
     */
    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        if (this.privateKey == null || this.ukm == null) {
            throw new IllegalStateException("key agreement is not initialized");
        }
        if (this.publicKey != null) {
            throw new IllegalStateException("second phase already executed");
        }
        if (key == null) {
            throw new InvalidKeyException("{key} is null");
        }
        if (!(key instanceof PublicKey)) {
            throw new InvalidKeyException(String.format("unsupported %s/%s public key", key.getAlgorithm(), key.getFormat()));
        }
        if (!lastPhase) {
            throw new UnsupportedOperationException("multiparty key agreement is not supported");
        }
        this.publicKey = (PublicKey) key;

        // Any other mechanism type passes init but fails here.
        if (mechanismType == MechanismType.CKM_GOSTR3410_DERIVE) {
            NativeBuffer nativeParams = getGost3410DeriveMechanismParameter(this.publicKey.getEncoded(), ukm);
            this.mechanism = new Mechanism(this.mechanismType, nativeParams);
            // Template the token uses for the derived key; its parameter set is fixed to
            // CryptoPro_A.
            this.keyPrototype = new SecretKey();
            this.keyPrototype.setGost28147ParamSet(Gost28147ParamSet.CryptoPro_A.getIdentifier());
        } else {
            throw new IllegalStateException("Unsupported mechanism type:" + mechanismType);
        }

        return null;
    }

    /**
     * Derives a token key from the mechanism and the template and returns its value bytes.
     * engineReset in the finally clears the public key even when derivation fails, so the next
     * secret needs another engineDoPhase.
     */
    @Override
    protected byte[] engineGenerateSecret() {
        if (this.privateKey == null || this.publicKey == null) {
            throw new IllegalStateException("key agreement is not initialized or not completed");
        }
        try {
            KeyDerivator keyDerivator = privateKey.getKeyDerivator();
            SecretKey agree = keyDerivator.deriveKey(mechanism, keyPrototype);
            return agree.getValue();
        } finally {
            engineReset();
        }
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
        // Always throws; callers must use one of the other two generate methods.
        throw new UnsupportedOperationException("raw secret key is not available");
    }

    @Override
    protected javax.crypto.SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
        if (this.privateKey == null || this.publicKey == null) {
            throw new IllegalStateException("key agreement is not initialized or not completed");
        }
        if (algorithm == null) {
            throw new NoSuchAlgorithmException("{algorithm} is null");
        }
        // Accepts the name in any letter case, or the string form of id_Gost28147_89.
        if (!"GOST28147-89".equalsIgnoreCase(algorithm) && !GOSTObjectIdentifiers.id_Gost28147_89.toString().equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException(String.format("unsupported secret key algorithm %s", algorithm));
        }
        try {
            KeyDerivator keyDerivator = privateKey.getKeyDerivator();
            SecretKey agree = keyDerivator.deriveKey(mechanism, keyPrototype);
            // Wraps the derived object together with the private key. The clone is returned when
            // cloning works, otherwise this instance.
            PKCS11SecretKey pkcs11SecretKey = new PKCS11SecretKey(privateKey, agree);
            try {
                return pkcs11SecretKey.clone();
            } catch (CloneNotSupportedException notCloneable) {
                return pkcs11SecretKey;
            }
        } finally {
            engineReset();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     * Clears the key references and ukm, which returns the object to its state before init.
     * mechanism and keyPrototype are kept.
     */
    @Override
    public void dispose() {
        this.privateKey = null;
        this.publicKey = null;
        this.ukm = null;
    }

    /**
     * Takes the last 64 bytes of the public key encoding as the raw key, so a 100-byte encoding
     * yields bytes 36 to 99; an encoding shorter than 64 bytes makes arraycopy throw. The
     * structure is then written field by field: a CK_EC_KDF_TYPE value of 0, the raw key buffer,
     * its length 64, the ukm buffer, and the ukm length, which is 8 after engineInit.
     */
    private NativeBuffer getGost3410DeriveMechanismParameter(byte[] publicKeyEncoded, byte[] ukm) {
        byte[] rawPublicKey = new byte[64];
        System.arraycopy(publicKeyEncoded, publicKeyEncoded.length - 64, rawPublicKey, 0, 64);
        NativeBuffer pubKey = NativeBuffer.create(CkDataType.CK_BYTE, rawPublicKey.length).writeBytes(CkDataType.CK_BYTE, rawPublicKey);
        NativeBuffer ukmNative = NativeBuffer.create(CkDataType.CK_BYTE, ukm.length).writeBytes(CkDataType.CK_BYTE, ukm);
        return NativeBuffer.create(CkDataType.CK_GOSTR3410_DERIVE_PARAMS)
                .writeValue(CkDataType.CK_EC_KDF_TYPE, 0L)
                .writeBuffer(pubKey)
                .writeValue(CkDataType.CK_ULONG, 64L)
                .writeBuffer(ukmNative)
                .writeValue(CkDataType.CK_ULONG, ukm.length);
    }

}
