/*
 * Runs GOST 28147-89 and GOST 34.12-2015 encryption and decryption on a PKCS#11 token behind the
 * JCE Cipher API. A CipherService creates it with a token, a mechanism type and the algorithm
 * name. engineSetMode may swap the mechanism and set the block size, and engineSetPadding builds a
 * padding object from that block size, so the mode must be set before the padding. Init derives a
 * token key for the parameter set in the GOST spec, turns the IV into a mechanism parameter, and
 * builds the engine that every later update and doFinal call goes through; that engine is wrapped
 * in a PaddingCipher when padding is set. dispose() releases the derived key.
 */
package ru.meldator.pkcs11.provider.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Padding;
import ru.meldator.crypto.gost3412.Gost3412CipherParameterSpec;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.exception.MechanismParamInvalidException;
import ru.meldator.pkcs11.provider.PKCS11SecretKey;

@ExcludeObfuscation
public class PKCS11CipherSpi extends CipherSpi implements Disposable {

    private final Token token;
    /**
     * Not final: it starts as the service's mechanism, may be replaced by engineSetMode, and is
     * read at each init to build the Mechanism and to refuse an IV for the three ECB types.
     */
    private MechanismType mechanismType;
    /**
     * The service's algorithm name; its prefix selects the parameter spec class and the
     * AlgorithmParameters type, and engineSetMode compares it exactly.
     */
    private final String algorithm;

    /**
     * The mode constant from the last init; update and doFinal work only for ENCRYPT_MODE and
     * DECRYPT_MODE, while engineWrap and engineUnwrap refuse exactly those two.
     */
    private int opmode;
    /**
     * Set only when engineSetMode picks ECB: 8 for GOST28147-89 and MAGMA, 16 for KUZNYECHIK;
     * otherwise it stays 0, which engineGetOutputSize treats as a stream mode.
     */
    private int blockSize;
    /**
     * Derived from the caller's key at each init and owned here: the previous one is disposed on
     * re-init and the current one in dispose().
     */
    private PKCS11SecretKey secretKey;
    /**
     * The IV from the last accepted spec, returned by engineGetIV as this same reference; null
     * before init or when the spec carried none.
     */
    private byte[] iv;
    private NativeBuffer ivParameter;
    /**
     * The last spec accepted by init, which engineGetParameters turns back into
     * AlgorithmParameters.
     */
    private AlgorithmParameterSpec parameterSpec;
    /**
     * Built anew at each init; every update and doFinal call goes through it.
     */
    private CipherEngine cipher;
    /**
     * Null means no padding layer; otherwise the one object is reused across inits and reset at
     * each of them.
     */
    private Padding padding;

    public PKCS11CipherSpi(Token token, MechanismType mechanismType, String algorithm) {
        this.token = token;
        this.mechanismType = mechanismType;
        this.algorithm = algorithm;
    }

    @Override
    protected byte[] engineGetIV() {
        return iv;
    }

    /**
     * The algorithm prefix picks the parameters type; a name with neither prefix, a missing type
     * or a spec the parameters object refuses all end in AssertionError rather than a checked
     * exception.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        try {
            AlgorithmParameters result = null;
            if (algorithm.startsWith("GOST28147-89")) {
                result = AlgorithmParameters.getInstance("GOST28147-89");
            } else if (algorithm.startsWith("GOST3412-2015")) {
                result = AlgorithmParameters.getInstance("GOST3412-2015");
            }
            if (result == null) {
                throw new AssertionError("No support AlgorithmParameters for " + algorithm);
            }
            result.init(parameterSpec);
            return result;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * The key has to be derived for the parameter set carried by a GOST spec, so an init without
     * parameters cannot proceed.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) {
        throw new UnsupportedOperationException("Call \"init(int, Key, AlgorithmParameterSpec, SecureRandom)\" instead");
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec parameterSpec;
        try {
            // Every name not starting with GOST28147-89 is read as a GOST 34.12 spec.
            if (algorithm.startsWith("GOST28147-89")) { 
                parameterSpec = params.getParameterSpec(Gost28147CipherParameterSpec.class);
            } else {
                parameterSpec = params.getParameterSpec(Gost3412CipherParameterSpec.class);
            }
        } catch (InvalidParameterSpecException e) {
            String paramSpecClassName = algorithm.startsWith("GOST28147-89") ? Gost28147CipherParameterSpec.class.getName() : Gost3412CipherParameterSpec.class.getName();
            throw new InvalidAlgorithmParameterException(algorithm + " cipher must be initialized using a " + paramSpecClassName);
        }
        // The random source is not forwarded; the spec-based init never reads it.
        this.engineInit(opmode, key, parameterSpec, null);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.opmode = opmode;
        // Only a PKCS11SecretKey can be derived for a parameter set, so any other key type is
        // refused.
        if (!(key instanceof PKCS11SecretKey)) {
            throw new InvalidKeyException("Unsupported key!");
        } else if (param instanceof Gost28147CipherParameterSpec || param instanceof Gost3412CipherParameterSpec) {
            this.parameterSpec = param;
            Object paramSet;
            // Both spec classes supply the same two things: a parameter set and an optional IV.
            if (this.parameterSpec instanceof Gost28147CipherParameterSpec) {
                paramSet = ((Gost28147CipherParameterSpec) parameterSpec).getParamSet();
                this.iv = ((Gost28147CipherParameterSpec) parameterSpec).getIV();
            } else {
                paramSet = ((Gost3412CipherParameterSpec) parameterSpec).getParamSet();
                this.iv = ((Gost3412CipherParameterSpec) parameterSpec).getIV();
            }

            // The key is re-derived for the parameter set in the spec, and the result is what the
            // token operation uses; the key derived at an earlier init is released first.
            if (this.secretKey != null) {
                this.secretKey.dispose();
            }
            this.secretKey = ((PKCS11SecretKey) key).derive((ViPNetParamSet) paramSet);

            Mechanism mechanism;
            // With an IV, the three ECB types are refused; for the other types the IV bytes are
            // copied into a native CK_BYTE buffer of the same length, which becomes the mechanism
            // parameter. Without an IV the mechanism has no parameter.
            if (this.iv != null) {
                if (this.mechanismType == MechanismType.CKM_GOST28147_ECB
                        || this.mechanismType == MechanismType.CKM_MAGMA_ECB
                        || this.mechanismType == MechanismType.CKM_KUZNECHIK_ECB) {
                    throw new InvalidAlgorithmParameterException("IV should be null");
                }

                NativeBuffer ivBuffer = NativeBuffer.create(CkDataType.CK_BYTE, this.iv.length);
                ivBuffer.writeBytes(CkDataType.CK_BYTE, this.iv);
                mechanism = new Mechanism(this.mechanismType, ivBuffer);
            } else {
                mechanism = new Mechanism(this.mechanismType);
            }

            // The IV is the only mechanism parameter built here, so a bad-parameter answer from
            // the token is reported as an IV problem through the checked exception the JCE
            // expects.
            try {
                this.cipher = new SecretKeyCipher(this.opmode, mechanism, this.secretKey);
            } catch (MechanismParamInvalidException e) {
                throw new InvalidAlgorithmParameterException("IV should be null or IV should have another length");
            }

            // The padding object is reset so nothing from an earlier operation carries over; with
            // blockSize 0 or 1, as when no ECB mode was chosen, the PaddingCipher constructor
            // throws IllegalArgumentException.
            if (this.padding != null) {
                this.padding.reset();
                this.cipher = new PaddingCipher(this.cipher, this.blockSize, this.padding);
            }
        } else {
            // Any other param, including null, is refused here.
            String paramSpecClassName = algorithm.startsWith("GOST28147-89") ? Gost28147CipherParameterSpec.class.getName() : Gost3412CipherParameterSpec.class.getName();
            throw new InvalidAlgorithmParameterException(algorithm + "cipher must be initialized using a " + paramSpecClassName);
        }
    }

    /**
     * In a stream mode with inputLen 10 the buffer is 10 bytes; when the engine writes fewer bytes
     * than the buffer holds, as when padding keeps a block back, the result is copied into an
     * array of exactly the written length.
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (this.opmode == Cipher.WRAP_MODE) {
            throw new IllegalStateException("Cannot call update() method in Cipher.WRAP_MODE");
        } else if (this.opmode == Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Cannot call update() method in Cipher.UNWRAP_MODE");
        } else {
            byte[] buff = new byte[this.engineGetOutputSize(inputLen)];

            int written;
            try {
                written = this.engineUpdate(input, inputOffset, inputLen, buff, 0);
            } catch (ShortBufferException e) {
                throw new IllegalStateException("Insufficient memory to save the result", e);
            }

            if (written == buff.length) {
                return buff;
            } else {
                byte[] result = new byte[written];
                System.arraycopy(buff, 0, result, 0, written);
                return result;
            }
        }
    }

    /**
     * ENCRYPT_MODE encrypts; any other mode that passed the wrap and unwrap checks decrypts.
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        if (this.opmode == Cipher.WRAP_MODE) {
            throw new IllegalStateException("Cannot call update() method in Cipher.WRAP_MODE");
        } else if (this.opmode == Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Cannot call update() method in Cipher.UNWRAP_MODE");
        } else {
            return this.opmode == Cipher.ENCRYPT_MODE ?
                    this.cipher.encryptUpdate(input, inputOffset, inputLen, output, outputOffset) :
                    this.cipher.decryptUpdate(input, inputOffset, inputLen, output, outputOffset);
        }
    }

    /**
     * Same buffer sizing and trimming as engineUpdate; for a padded decryption the written count
     * excludes the padding, so the trimmed result is the plaintext alone.
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        if (this.opmode == Cipher.WRAP_MODE) {
            throw new IllegalStateException("Cannot call doFinal() method in Cipher.WRAP_MODE");
        } else if (this.opmode == Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Cannot call doFinal() method in Cipher.UNWRAP_MODE");
        } else {
            byte[] output = new byte[this.engineGetOutputSize(inputLen)];

            int outputLen;
            try {
                outputLen = this.engineDoFinal(input, inputOffset, inputLen, output, 0);
            } catch (ShortBufferException e) {
                throw new IllegalStateException("Insufficient memory to save the result", e);
            }

            if (outputLen == output.length) {
                return output;
            } else {
                byte[] result = new byte[outputLen];
                System.arraycopy(output, 0, result, 0, outputLen);
                return result;
            }
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if (this.opmode == Cipher.WRAP_MODE) {
            throw new IllegalStateException("Cannot call doFinal() method in Cipher.WRAP_MODE");
        } else if (this.opmode == Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Cannot call doFinal() method in Cipher.UNWRAP_MODE");
        } else {
            return this.opmode == Cipher.ENCRYPT_MODE ?
                    this.cipher.encryptFinal(input, inputOffset, inputLen, output, outputOffset) :
                    this.cipher.decryptFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }

    /**
     * Only the three base names accept a mode, and the comparison is exact. For example,
     * KUZNYECHIK with "ECB" gives CKM_KUZNECHIK_ECB and blockSize 16, while "CTR" gives
     * CKM_KUZNECHIK_CTR and leaves blockSize as it was. GOST28147-89 takes "ECB" or "CFB"; the two
     * GOST 34.12 ciphers take "ECB" or "CTR".
     */
    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if ("GOST28147-89".equals(algorithm)) {
            if ("ECB".equals(mode)) {
                this.mechanismType = MechanismType.CKM_GOST28147_ECB;
                this.blockSize = 8;
            } else {
                if (!"CFB".equals(mode)) {
                    throw new NoSuchAlgorithmException("Unsupported mode:" + mode);
                }

                this.mechanismType = MechanismType.CKM_GOST28147;
            }
        } else if ("GOST3412-2015-MAGMA".equals(algorithm)) {
            if ("ECB".equals(mode)) {
                this.mechanismType = MechanismType.CKM_MAGMA_ECB;
                this.blockSize = 8;
            } else {
                if (!"CTR".equals(mode)) {
                    throw new NoSuchAlgorithmException("Unsupported mode:" + mode);
                }

                this.mechanismType = MechanismType.CKM_MAGMA_CTR;
            }
        } else if ("GOST3412-2015-KUZNYECHIK".equals(algorithm)) {
            if ("ECB".equals(mode)) {
                this.mechanismType = MechanismType.CKM_KUZNECHIK_ECB;
                this.blockSize = 16;
            } else {
                if (!"CTR".equals(mode)) {
                    throw new NoSuchAlgorithmException("Unsupported mode:" + mode);
                }

                this.mechanismType = MechanismType.CKM_KUZNECHIK_CTR;
            }
        } else {
            throw new NoSuchAlgorithmException("Unsupported algorithm:" + algorithm);
        }

    }

    /**
     * Uses blockSize as it stands, which is still 0 unless a mode call chose ECB first.
     */
    @Override
    public void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        this.padding = Padding.getInstance(this.blockSize, paddingName);
    }

    /**
     * 0 unless an ECB mode was set.
     */
    @Override
    protected int engineGetBlockSize() {
        return this.blockSize;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // With blockSize 0 or 1 (stream modes) output equals input length; block modes ask the
        // engine, which counts padding and the bytes held from earlier parts.
        return this.blockSize != 0 && this.blockSize != 1 ? this.cipher.getOutputSize(inputLen) : inputLen;
    }

    @Override
    public byte[] engineWrap(Key keyToWrap) {
        if (this.opmode == Cipher.ENCRYPT_MODE) {
            throw new IllegalStateException("Cannot call wrap() method in Cipher.ENCRYPT_MODE");
        } else if (this.opmode == Cipher.DECRYPT_MODE) {
            throw new IllegalStateException("Cannot call wrap() method in Cipher.DECRYPT_MODE");
        } else {
            return null;
        }
    }

    @Override
    public Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException {
        if (this.opmode == Cipher.ENCRYPT_MODE) {
            throw new IllegalStateException("Cannot call unwrap() method in Cipher.ENCRYPT_MODE");
        } else if (this.opmode == Cipher.DECRYPT_MODE) {
            throw new IllegalStateException("Cannot call unwrap() method in Cipher.DECRYPT_MODE");
        } else {
            return null;
        }
    }

    @Override
    public void dispose() {
        // secretKey is null until an init succeeds.
        if (this.secretKey != null) {
            this.secretKey.dispose();
        }
        this.parameterSpec = null;
    }
}
