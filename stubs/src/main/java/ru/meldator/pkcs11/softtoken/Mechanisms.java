/*
 * Part of the software token that stands in for the PKCS#11 device (see Cryptoki): the mechanisms
 * it offers, with the cryptography done by BouncyCastle. Values follow PKCS#11 for GOST: a private
 * key is its little-endian scalar, a public key X then Y little-endian, a signature s then r
 * big-endian; Magma is GOST 28147-89 with the TC26 Z S-box in the byte order of RFC 8891.
 */
package ru.meldator.pkcs11.softtoken;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.StreamBlockCipher;
import org.bouncycastle.crypto.agreement.ECVKOAgreement;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.engines.GOST3412_2015Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.G3413CTRBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.crypto.params.ParametersWithUKM;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import ru.meldator.pkcs11.exception.FunctionNotSupportedException;
import ru.meldator.pkcs11.exception.GeneralErrorException;
import ru.meldator.pkcs11.exception.KeyTypeInconsistentException;
import ru.meldator.pkcs11.exception.MechanismInvalidException;
import ru.meldator.pkcs11.exception.MechanismParamInvalidException;

/**
 * Maps PKCS#11 mechanism numbers to BouncyCastle digests, ciphers, MACs, GOST R 34.10 signers, key
 * generators and VKO agreement for the software token. crypting and signing return per-operation
 * objects that are fed through update and closed by doFinal, sign or verify, and FLAGS holds the
 * mechanism list with its flags. Keys arrive as SoftObject attributes and leave as CKA attribute
 * maps, with curves chosen by the OID in CKA_GOSTR3410_PARAMS.
 */
final class Mechanisms {

    static final long CKM_MD2 = 0x200, CKM_MD5 = 0x210, CKM_SHA_1 = 0x220, CKM_SHA256 = 0x250,
            CKM_SHA384 = 0x260, CKM_SHA512 = 0x270;
    static final long CKM_GOSTR3410_KEY_PAIR_GEN = 0x1200, CKM_GOSTR3410 = 0x1201,
            CKM_GOSTR3410_DERIVE = 0x1204, CKM_GOSTR3411 = 0x1210,
            CKM_GOSTR3411_HMAC = 0x1211, CKM_GOST28147_KEY_GEN = 0x1220, CKM_GOST28147_ECB = 0x1221,
            CKM_GOST28147 = 0x1222;
    static final long CKM_GOSTR3410_512_KEY_PAIR_GEN = 0xd4321005L, CKM_GOSTR3410_512 = 0xd4321006L,
            CKM_GOSTR3410_WITH_GOSTR3411_12_256 = 0xd4321008L, CKM_GOSTR3410_WITH_GOSTR3411_12_512 = 0xd4321009L,
            CKM_GOSTR3411_12_256 = 0xd4321012L, CKM_GOSTR3411_12_512 = 0xd4321013L,
            CKM_GOSTR3411_12_256_HMAC = 0xd4321014L, CKM_GOSTR3411_12_512_HMAC = 0xd4321015L;
    static final long CKM_KUZNECHIK_KEY_GEN = 0xd4321019L, CKM_KUZNECHIK_ECB = 0xd432101aL,
            CKM_KUZNECHIK_CTR = 0xd432101bL, CKM_KUZNECHIK_MAC = 0xd432101fL;
    static final long CKM_MAGMA_KEY_GEN = 0xd432102aL, CKM_MAGMA_ECB = 0xd4321029L, CKM_MAGMA_CTR = 0xd4321020L,
            CKM_MAGMA_MAC = 0xd4321024L;

    static final long CKK_GOSTR3410 = 0x30, CKK_GOST28147 = 0x32, CKK_GOSTR3410_512 = 0xD4321003L,
            CKK_KUZNECHIK = 0xD4321004L, CKK_MAGMA = 0xD4321005L;

    private static final long CKF_ENCRYPT = 0x100, CKF_DECRYPT = 0x200, CKF_DIGEST = 0x400, CKF_SIGN = 0x800,
            CKF_VERIFY = 0x2000, CKF_GENERATE = 0x8000, CKF_GENERATE_KEY_PAIR = 0x10000, CKF_DERIVE = 0x80000;

    /** Every mechanism offered, with its CK_MECHANISM_INFO flags; none is CKF_HW. */
    static final Map<Long, Long> FLAGS = new LinkedHashMap<>();

    private static final Map<String, String> SBOXES = new HashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        for (long m : new long[] {CKM_MD2, CKM_MD5, CKM_SHA_1, CKM_SHA256, CKM_SHA384, CKM_SHA512, CKM_GOSTR3411,
                CKM_GOSTR3411_12_256, CKM_GOSTR3411_12_512}) {
            FLAGS.put(m, CKF_DIGEST);
        }
        for (long m : new long[] {CKM_GOSTR3411_HMAC, CKM_GOSTR3411_12_256_HMAC, CKM_GOSTR3411_12_512_HMAC,
                CKM_MAGMA_MAC, CKM_KUZNECHIK_MAC, CKM_GOSTR3410, CKM_GOSTR3410_512,
                CKM_GOSTR3410_WITH_GOSTR3411_12_256, CKM_GOSTR3410_WITH_GOSTR3411_12_512}) {
            FLAGS.put(m, CKF_SIGN | CKF_VERIFY);
        }
        for (long m : new long[] {CKM_GOST28147_ECB, CKM_GOST28147, CKM_MAGMA_ECB, CKM_MAGMA_CTR, CKM_KUZNECHIK_ECB,
                CKM_KUZNECHIK_CTR}) {
            FLAGS.put(m, CKF_ENCRYPT | CKF_DECRYPT);
        }
        for (long m : new long[] {CKM_GOST28147_KEY_GEN, CKM_MAGMA_KEY_GEN, CKM_KUZNECHIK_KEY_GEN}) {
            FLAGS.put(m, CKF_GENERATE);
        }
        FLAGS.put(CKM_GOSTR3410_KEY_PAIR_GEN, CKF_GENERATE_KEY_PAIR);
        FLAGS.put(CKM_GOSTR3410_512_KEY_PAIR_GEN, CKF_GENERATE_KEY_PAIR);
        FLAGS.put(CKM_GOSTR3410_DERIVE, CKF_DERIVE);

        SBOXES.put("1.2.643.2.2.31.1", "E-A");
        SBOXES.put("1.2.643.2.2.31.2", "E-B");
        SBOXES.put("1.2.643.2.2.31.3", "E-C");
        SBOXES.put("1.2.643.2.2.31.4", "E-D");
        SBOXES.put("1.2.643.7.1.2.5.1.1", "Param-Z");
    }

    private Mechanisms() {
    }

    static Digest digest(long mechanism) {
        if (mechanism == CKM_GOSTR3411) {
            return new GOST3411Digest();
        } else if (mechanism == CKM_GOSTR3411_12_256) {
            return new GOST3411_2012_256Digest();
        } else if (mechanism == CKM_GOSTR3411_12_512) {
            return new GOST3411_2012_512Digest();
        } else if (mechanism == CKM_MD2) {
            return new MD2Digest();
        } else if (mechanism == CKM_MD5) {
            return new MD5Digest();
        } else if (mechanism == CKM_SHA_1) {
            return new SHA1Digest();
        } else if (mechanism == CKM_SHA256) {
            return new SHA256Digest();
        } else if (mechanism == CKM_SHA384) {
            return new SHA384Digest();
        } else if (mechanism == CKM_SHA512) {
            return new SHA512Digest();
        }
        throw new MechanismInvalidException("Not a digest mechanism: 0x" + Long.toHexString(mechanism));
    }

    static byte[] finish(Digest digest) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /** A block or stream cipher set up for one C_EncryptInit or C_DecryptInit. */
    static final class Crypting {
        private final BufferedBlockCipher block;
        private final StreamBlockCipher stream;

        private Crypting(BufferedBlockCipher block, StreamBlockCipher stream) {
            this.block = block;
            this.stream = stream;
        }

        byte[] update(byte[] in) {
            byte[] out = new byte[in.length + 16];
            int n = block != null ? block.processBytes(in, 0, in.length, out, 0)
                    : stream.processBytes(in, 0, in.length, out, 0);
            return Arrays.copyOf(out, n);
        }

        byte[] doFinal() {
            if (block == null) {
                return new byte[0];
            }
            byte[] out = new byte[block.getBlockSize()];
            try {
                return Arrays.copyOf(out, block.doFinal(out, 0));
            } catch (InvalidCipherTextException | RuntimeException e) {
                throw new GeneralErrorException("Data is not a whole number of blocks", e);
            }
        }
    }

    static Crypting crypting(long mechanism, byte[] iv, SoftObject key, boolean encrypt) {
        BlockCipher engine;
        int ivLength;
        boolean ecb = mechanism == CKM_GOST28147_ECB || mechanism == CKM_MAGMA_ECB || mechanism == CKM_KUZNECHIK_ECB;
        if (mechanism == CKM_GOST28147_ECB || mechanism == CKM_GOST28147) {
            engine = new GOST28147Engine();
            ivLength = 8;
        } else if (mechanism == CKM_MAGMA_ECB || mechanism == CKM_MAGMA_CTR) {
            engine = new MagmaEngine();
            ivLength = 4;
        } else if (mechanism == CKM_KUZNECHIK_ECB || mechanism == CKM_KUZNECHIK_CTR) {
            engine = new GOST3412_2015Engine();
            ivLength = 8;
        } else {
            throw new MechanismInvalidException("Not a cipher mechanism: 0x" + Long.toHexString(mechanism));
        }
        CipherParameters keyParameters = keyParameters(engine, key);
        if (ecb) {
            if (iv.length != 0) {
                throw new MechanismParamInvalidException("ECB takes no parameter");
            }
            BufferedBlockCipher cipher = new DefaultBufferedBlockCipher(engine);
            cipher.init(encrypt, keyParameters);
            return new Crypting(cipher, null);
        }
        if (iv.length != ivLength) {
            throw new MechanismParamInvalidException("The IV must be " + ivLength + " bytes");
        }
        StreamBlockCipher cipher = mechanism == CKM_GOST28147 ? new CFBBlockCipher(engine, 64) : new G3413CTRBlockCipher(engine);
        cipher.init(encrypt, new ParametersWithIV(keyParameters, iv));
        return new Crypting(null, cipher);
    }

    private static CipherParameters keyParameters(BlockCipher engine, SoftObject key) {
        KeyParameter value = new KeyParameter(key.get(SoftObject.CKA_VALUE));
        if (engine instanceof GOST28147Engine) {
            String sbox = SBOXES.get(oid(key.get(SoftObject.CKA_GOST28147_PARAMS)));
            return new ParametersWithSBox(value, GOST28147Engine.getSBox(sbox == null ? "E-A" : sbox));
        }
        return value;
    }

    /** A MAC or signature set up for one C_SignInit or C_VerifyInit. */
    static final class Signing {
        private Mac mac;
        private Digest digest;
        private ECGOST3410_2012Signer signer;
        private final ByteArrayOutputStream hash = new ByteArrayOutputStream();
        private int half;

        void update(byte[] data) {
            if (mac == null && digest == null) {
                throw new FunctionNotSupportedException("The mechanism signs a hash in one part only");
            }
            absorb(data);
        }

        /** Signs what update gave and then data, which may be empty. */
        byte[] sign(byte[] data) {
            absorb(data);
            if (mac != null) {
                byte[] out = new byte[mac.getMacSize()];
                mac.doFinal(out, 0);
                return out;
            }
            // For CKM_GOSTR3410 and CKM_GOSTR3410_512 the buffered bytes are signed whatever their
            // length, unlike PKCS#11, which takes exactly a 32- or 64-byte hash for these
            // mechanisms and rejects other lengths.
            BigInteger[] rs = signer.generateSignature(message());
            return Arrays.concatenate(BigIntegers.asUnsignedByteArray(half, rs[1]), BigIntegers.asUnsignedByteArray(half, rs[0]));
        }

        boolean verify(byte[] data, byte[] signature) {
            if (mac != null) {
                return Arrays.constantTimeAreEqual(sign(data), signature);
            }
            absorb(data);
            byte[] message = message();
            return signature.length == 2 * half
                    && signer.verifySignature(message, BigIntegers.fromUnsignedByteArray(signature, half, half),
                            BigIntegers.fromUnsignedByteArray(signature, 0, half));
        }

        private void absorb(byte[] data) {
            if (mac != null) {
                mac.update(data, 0, data.length);
            } else if (digest != null) {
                digest.update(data, 0, data.length);
            } else {
                hash.write(data, 0, data.length);
            }
        }

        private byte[] message() {
            return digest != null ? finish(digest) : hash.toByteArray();
        }
    }

    static Signing signing(long mechanism, SoftObject key, boolean sign) {
        Signing signing = new Signing();
        byte[] value = key.get(SoftObject.CKA_VALUE);
        if (mechanism == CKM_GOSTR3411_HMAC || mechanism == CKM_GOSTR3411_12_256_HMAC || mechanism == CKM_GOSTR3411_12_512_HMAC) {
            signing.mac = new HMac(digest(mechanism == CKM_GOSTR3411_HMAC ? CKM_GOSTR3411
                    : mechanism == CKM_GOSTR3411_12_256_HMAC ? CKM_GOSTR3411_12_256 : CKM_GOSTR3411_12_512));
            signing.mac.init(new KeyParameter(value));
            return signing;
        } else if (mechanism == CKM_MAGMA_MAC || mechanism == CKM_KUZNECHIK_MAC) {
            signing.mac = new CMac(mechanism == CKM_MAGMA_MAC ? new MagmaEngine() : new GOST3412_2015Engine());
            signing.mac.init(new KeyParameter(value));
            return signing;
        } else if (mechanism == CKM_GOSTR3410_WITH_GOSTR3411_12_256) {
            signing.digest = new GOST3411_2012_256Digest();
        } else if (mechanism == CKM_GOSTR3410_WITH_GOSTR3411_12_512) {
            signing.digest = new GOST3411_2012_512Digest();
        } else if (mechanism != CKM_GOSTR3410 && mechanism != CKM_GOSTR3410_512) {
            throw new MechanismInvalidException("Not a signature mechanism: 0x" + Long.toHexString(mechanism));
        }
        ECDomainParameters domain = domain(key);
        signing.half = (domain.getN().bitLength() + 7) / 8;
        signing.signer = new ECGOST3410_2012Signer();
        if (sign) {
            signing.signer.init(true, new ParametersWithRandom(privateKey(key, domain), RANDOM));
        } else {
            signing.signer.init(false, publicKey(key.get(SoftObject.CKA_VALUE), domain));
        }
        return signing;
    }

    /** CKA_KEY_TYPE and CKA_VALUE of a new secret key for a key generation mechanism. */
    static Map<Long, byte[]> generateKey(long mechanism) {
        long keyType;
        if (mechanism == CKM_GOST28147_KEY_GEN) {
            keyType = CKK_GOST28147;
        } else if (mechanism == CKM_MAGMA_KEY_GEN) {
            keyType = CKK_MAGMA;
        } else if (mechanism == CKM_KUZNECHIK_KEY_GEN) {
            keyType = CKK_KUZNECHIK;
        } else {
            throw new MechanismInvalidException("Not a key generation mechanism: 0x" + Long.toHexString(mechanism));
        }
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return secretKey(keyType, value);
    }

    static Map<Long, byte[]> secretKey(long keyType, byte[] value) {
        Map<Long, byte[]> attributes = new LinkedHashMap<>();
        attributes.put(SoftObject.CKA_CLASS, Memory.ulong(SoftObject.CKO_SECRET_KEY));
        attributes.put(SoftObject.CKA_KEY_TYPE, Memory.ulong(keyType));
        attributes.put(SoftObject.CKA_VALUE, value);
        return attributes;
    }

    /** The public and then the private key's generated attributes; the curve is the template's. */
    @SuppressWarnings("unchecked")
    static Map<Long, byte[]>[] generateKeyPair(long mechanism, Map<Long, byte[]> publicTemplate, Map<Long, byte[]> privateTemplate) {
        long keyType;
        if (mechanism == CKM_GOSTR3410_KEY_PAIR_GEN) {
            keyType = CKK_GOSTR3410;
        } else if (mechanism == CKM_GOSTR3410_512_KEY_PAIR_GEN) {
            keyType = CKK_GOSTR3410_512;
        } else {
            throw new MechanismInvalidException("Not a key pair generation mechanism: 0x" + Long.toHexString(mechanism));
        }
        byte[] curve = publicTemplate.containsKey(SoftObject.CKA_GOSTR3410_PARAMS)
                ? publicTemplate.get(SoftObject.CKA_GOSTR3410_PARAMS) : privateTemplate.get(SoftObject.CKA_GOSTR3410_PARAMS);
        ECDomainParameters domain = domain(curve);
        if ((domain.getN().bitLength() > 256) != (keyType == CKK_GOSTR3410_512)) {
            throw new KeyTypeInconsistentException("The curve does not fit the mechanism");
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        int size = (domain.getN().bitLength() + 7) / 8;
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        Map<Long, byte[]>[] keys = new Map[] {new LinkedHashMap<Long, byte[]>(), new LinkedHashMap<Long, byte[]>()};
        keys[0].put(SoftObject.CKA_CLASS, Memory.ulong(SoftObject.CKO_PUBLIC_KEY));
        keys[0].put(SoftObject.CKA_VALUE, Arrays.concatenate(le(q.getAffineXCoord().toBigInteger(), size),
                le(q.getAffineYCoord().toBigInteger(), size)));
        keys[1].put(SoftObject.CKA_CLASS, Memory.ulong(SoftObject.CKO_PRIVATE_KEY));
        keys[1].put(SoftObject.CKA_VALUE, le(((ECPrivateKeyParameters) pair.getPrivate()).getD(), size));
        keys[1].put(SoftObject.CKA_GOSTR3410_PARAMS, curve);
        for (Map<Long, byte[]> key : keys) {
            key.put(SoftObject.CKA_KEY_TYPE, Memory.ulong(keyType));
        }
        return keys;
    }

    /**
     * VKO GOST R 34.10-2001 (RFC 4357) of the base key with the peer's public value and the UKM
     * from CK_GOSTR3410_DERIVE_PARAMS: a 32-byte GOST 28147-89 key.
     */
    static byte[] derive(long mechanism, byte[] parameter, SoftObject baseKey) {
        if (mechanism != CKM_GOSTR3410_DERIVE) {
            throw new MechanismInvalidException("Not a derivation mechanism: 0x" + Long.toHexString(mechanism));
        }
        if (parameter.length != 5 * Memory.ULONG) {
            throw new MechanismParamInvalidException("CK_GOSTR3410_DERIVE_PARAMS expected");
        }
        java.nio.ByteBuffer params = Memory.le(java.nio.ByteBuffer.wrap(parameter));
        // The kdf field at offset 0 of CK_GOSTR3410_DERIVE_PARAMS is never read, so this stub
        // always returns the plain RFC 4357 VKO value, as for CKD_NULL, unlike PKCS#11, where
        // CKD_CPDIVERSIFY_KDF also runs the RFC 4357 diversification on that value.
        byte[] peer = Memory.at(params.getLong(8), params.getLong(16));
        byte[] ukm = Memory.at(params.getLong(24), params.getLong(32));
        ECDomainParameters domain = domain(baseKey);
        ECVKOAgreement agreement = new ECVKOAgreement(new GOST3411Digest());
        agreement.init(new ParametersWithUKM(privateKey(baseKey, domain), ukm));
        return agreement.calculateAgreement(publicKey(peer, domain));
    }

    private static ECDomainParameters domain(SoftObject key) {
        return domain(key.get(SoftObject.CKA_GOSTR3410_PARAMS));
    }

    private static ECDomainParameters domain(byte[] curveOid) {
        X9ECParameters curve = curveOid == null ? null : ECGOST3410NamedCurves.getByOIDX9(new ASN1ObjectIdentifier(oid(curveOid)));
        if (curve == null) {
            throw new MechanismParamInvalidException("Unknown GOST R 34.10 parameter set");
        }
        return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    private static ECPrivateKeyParameters privateKey(SoftObject key, ECDomainParameters domain) {
        byte[] value = key.get(SoftObject.CKA_VALUE);
        return new ECPrivateKeyParameters(new BigInteger(1, Arrays.reverse(value)), domain);
    }

    private static ECPublicKeyParameters publicKey(byte[] value, ECDomainParameters domain) {
        int size = value.length / 2;
        BigInteger x = new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(value, 0, size)));
        BigInteger y = new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(value, size, value.length)));
        return new ECPublicKeyParameters(domain.getCurve().validatePoint(x, y), domain);
    }

    private static byte[] le(BigInteger value, int size) {
        return Arrays.reverse(BigIntegers.asUnsignedByteArray(size, value));
    }

    private static String oid(byte[] der) {
        return der == null ? null : ASN1ObjectIdentifier.getInstance(der).getId();
    }

    /** GOST R 34.12-2015 Magma: GOST 28147-89 with the Z S-box, blocks and key words big-endian. */
    static final class MagmaEngine implements BlockCipher {
        private final GOST28147Engine engine = new GOST28147Engine();

        @Override
        public void init(boolean forEncryption, CipherParameters params) {
            byte[] key = ((KeyParameter) params).getKey();
            byte[] words = new byte[key.length];
            for (int i = 0; i < key.length; i++) {
                words[i] = key[i - i % 4 + 3 - i % 4];
            }
            engine.init(forEncryption, new ParametersWithSBox(new KeyParameter(words), GOST28147Engine.getSBox("Param-Z")));
        }

        @Override
        public String getAlgorithmName() {
            return "Magma";
        }

        @Override
        public int getBlockSize() {
            return 8;
        }

        @Override
        public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
            byte[] block = Arrays.reverse(Arrays.copyOfRange(in, inOff, inOff + 8));
            engine.processBlock(block, 0, block, 0);
            System.arraycopy(Arrays.reverse(block), 0, out, outOff, 8);
            return 8;
        }

        @Override
        public void reset() {
            engine.reset();
        }
    }
}
