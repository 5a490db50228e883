package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Read-only view of the capabilities a token reports for one mechanism. The constructor stores its
 * arguments as given, so minKeySize is not checked against maxKeySize, and flag bits with no
 * accessor are kept but cannot be queried.
 */
@ExcludeObfuscation
public final class MechanismInfo {

    /** True if the mechanism is performed by the device; false if the mechanism is performed in software. <tt>CKF_HW</tt>. */
    private static final int CKF_HW = 0x0001;

    /** True if the mechanism can be used with <i>C_EncryptInit</i> and <i>C_Encrypt</i> (and the corresponding <i>general-length</i> (multi-part) functions). <tt>CKF_ENCRYPT</tt>. */
    private static final int CKF_ENCRYPT = 0x00000100;

    /** True if the mechanism can be used with <i>C_DecryptInit</i> and <i>C_Decrypt</i> (and the corresponding <i>general-length</i> (multi-part) functions). <tt>CKF_DECRYPT</tt>. */
    private static final int CKF_DECRYPT = 0x00000200;

    /** True if the mechanism can be used with <i>C_DigestInit</i>, <i>C_Digest</i>, etc. <tt>CKF_DIGEST</tt>. */
    private static final int CKF_DIGEST = 0x00000400;

    /** True if the mechanism can be used with <i>C_SignInit</i> and <i>C_Sign</i> (and the corresponding <i>general-length</i> (multi-part) functions). <tt>CKF_SIGN</tt>. */
    private static final int CKF_SIGN = 0x00000800;

    /** True if the mechanism can be used with <i>C_SignRecoverInit</i> and <i>C_SignRecover</i>. <tt>CKF_SIGN_RECOVER</tt>. */
    private static final int CKF_SIGN_RECOVER = 0x00001000;

    /** True if the mechanism can be used with <i>C_VerifyInit</i> and <i>C_Verify</i> (and the corresponding <i>general-length</i> (multi-part) functions). <tt>CKF_VERIFY</tt>. */
    private static final int CKF_VERIFY = 0x00002000;

    /** True if the mechanism can be used with <i>C_VerifyRecoverInit</i> and <i>C_VerifyRecover</i>. <tt>CKF_VERIFY_RECOVER</tt>. */
    private static final int CKF_VERIFY_RECOVER = 0x00004000;

    /** True if the mechanism can be used with <i>C_GenerateKey</i>. <tt>CKF_GENERATE</tt>. */
    private static final int CKF_GENERATE = 0x00008000;

    /** True if the mechanism can be used with <i>C_GenerateKeyPair</i>. <tt>CKF_GENERATE_KEY_PAIR</tt>. */
    private static final int CKF_GENERATE_KEY_PAIR = 0x00010000;

    /** True if the mechanism can be used with <i>C_WrapKey</i>. <tt>CKF_WRAP</tt>. */
    private static final int CKF_WRAP = 0x00020000;

    /** True if the mechanism can be used with <i>C_UnwrapKey</i>. <tt>CKF_UNWRAP</tt>. */
    private static final int CKF_UNWRAP = 0x00040000;

    /** True if the mechanism can be used with <i>C_DeriveKey</i>. <tt>CKF_DERIVE</tt>. */
    private static final int CKF_DERIVE = 0x00080000;

    /** True if the mechanism can be used to provide parameters for a prime field elliptic curve. <tt>CKF_EC_F_P</tt>. */
    private static final int CKF_EC_F_P = 0x00100000;

    /** True if the mechanism can be used with elliptic curve domain parameters over a characteristic-2 field. <tt>CKF_EC_F_2M</tt>. */
    private static final int CKF_EC_F_2M = 0x00200000;

    /** True if the mechanism can be used to provide parameters for two-party mechanisms operating on elliptic curve keys using a specified set of elliptic curve domain parameters. <tt>CKF_EC_ECPARAMETERS</tt>. */
    private static final int CKF_EC_ECPARAMETERS = 0x00400000;

    /** True if the mechanism can be used to provide parameters for two-party mechanisms operating on elliptic curve keys where the elliptic curve domain parameters are identified by an OID. <tt>CKF_EC_NAMEDCURVE</tt>. */
    private static final int CKF_EC_NAMEDCURVE = 0x00800000;

    /** True if the public key values produced by the mechanism can be input in uncompressed form. <tt>CKF_EC_UNCOMPRESS</tt>. */
    private static final int CKF_EC_UNCOMPRESS = 0x01000000;

    /** True if the public key values produced by the mechanism can be input in compressed form. <tt>CKF_EC_COMPRESS</tt>. */
    private static final int CKF_EC_COMPRESS = 0x02000000;

    /** The minimum size of the key for the mechanism. (Whether this is measured in bits or in bytes is mechanism-dependent.) */
    private long minKeySize;

    /** The maximum size of the key for the mechanism. (Whether this is measured in bits or in bytes is mechanism-dependent.) */
    private long maxKeySize;

    /** Bit flags specifying mechanism capabilities. */
    private long flags;

    /**
     * The values are not validated. The key size unit depends on the mechanism, so callers must
     * know which mechanism this info belongs to before comparing sizes.
     */
    public MechanismInfo(long minKeySize, long maxKeySize, long flags) {
        this.minKeySize = minKeySize;
        this.maxKeySize = maxKeySize;
        this.flags = flags;
    }

    /**
     * The lower key size bound as reported. The unit (bits or bytes) depends on the mechanism.
     */
    public final long getMinKeySize() {
        return minKeySize;
    }
    /**
     * The upper key size bound, in the same mechanism-dependent unit as getMinKeySize.
     */
    public final long getMaxKeySize() {
        return maxKeySize;
    }

    /**
     * The int mask is widened to long before the AND. Every mask here is below 0x80000000, so
     * widening adds no high bits and only bits 0 to 31 of flags are ever tested. For example,
     * flags 0x0901 makes this and isSignatureSupported true.
     */
    public final boolean isHardwareMechanism() {
        return (flags & CKF_HW) != 0;
    }
    /**
     * Tests only CKF_ENCRYPT. A mechanism may report encryption without decryption, so check each
     * direction separately.
     */
    public final boolean isEncryptionSupported() {
        return (flags & CKF_ENCRYPT) != 0;
    }
    public final boolean isDecryptionSupported() {
        return (flags & CKF_DECRYPT) != 0;
    }
    public final boolean isDigestSupported() {
        return (flags & CKF_DIGEST) != 0;
    }
    /**
     * Tests only CKF_SIGN. The sign-recover bit is a separate flag that this accessor ignores.
     */
    public final boolean isSignatureSupported() {
        return (flags & CKF_SIGN) != 0;
    }
    /**
     * Tests only CKF_VERIFY. The verify-recover bit is not consulted.
     */
    public final boolean isVerificationSupported() {
        return (flags & CKF_VERIFY) != 0;
    }
    /**
     * Wrapping and unwrapping are separate bits. A token may set one without the other.
     */
    public final boolean isKeyWrappingSupported() {
        return (flags & CKF_WRAP) != 0;
    }
    public final boolean isKeyUnwrappingSupported() {
        return (flags & CKF_UNWRAP) != 0;
    }
}
