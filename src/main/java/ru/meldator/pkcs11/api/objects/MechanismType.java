/*
 * Gives each mechanism constant a fixed numeric code and converts between constants and codes in
 * both directions. Several constants share one code (the CAST5 and CAST128 names, the ECDSA and EC
 * key-pair names, and the plain GOSTR3410 key-pair and signing names with their _256
 * counterparts), so lookup by code yields a list in declaration order. read takes a code from a
 * NativeBuffer and picks the first constant in that list, or UNKNOWN when no constant matches.
 * write and getSizeOfValue encode the constant's code with the CK_MECHANISM_TYPE data type. The
 * code-to-constants map is built on the first lookup and then shared by all threads.
 */
package ru.meldator.pkcs11.api.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.attributes.AttributeCode;
import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Cryptographic mechanism and mechanism related data types
 */
@AttributeCode(code = 0x500)
@ExcludeObfuscation
public enum MechanismType  implements WritableAttribute {


    /** CKM_RSA_PKCS_KEY_PAIR_GEN */
    CKM_RSA_PKCS_KEY_PAIR_GEN(0),

    /** CKM_RSA_PKCS */
    CKM_RSA_PKCS(1),

    /** CKM_RSA_9796 */
    CKM_RSA_9796(2),

    /** CKM_RSA_X_509 */
    CKM_RSA_X_509(3),

    /** CKM_MD2_RSA_PKCS */
    CKM_MD2_RSA_PKCS(4),

    /** CKM_MD5_RSA_PKCS */
    CKM_MD5_RSA_PKCS(5),

    /** CKM_SHA1_RSA_PKCS */
    CKM_SHA1_RSA_PKCS(6),

    /** CKM_RIPEMD128_RSA_PKCS */
    CKM_RIPEMD128_RSA_PKCS(7),

    /** CKM_RIPEMD160_RSA_PKCS */
    CKM_RIPEMD160_RSA_PKCS(8),

    /** CKM_RSA_PKCS_OAEP */
    CKM_RSA_PKCS_OAEP(9),

    /** CKM_RSA_X9_31_KEY_PAIR_GEN */
    CKM_RSA_X9_31_KEY_PAIR_GEN(0xa),

    /** CKM_RSA_X9_31 */
    CKM_RSA_X9_31(0xb),

    /** CKM_SHA1_RSA_X9_31 */
    CKM_SHA1_RSA_X9_31(0xc),

    /** CKM_RSA_PKCS_PSS */
    CKM_RSA_PKCS_PSS(0xd),

    /** CKM_SHA1_RSA_PKCS_PSS */
    CKM_SHA1_RSA_PKCS_PSS(0xe),

    /** CKM_DSA_KEY_PAIR_GEN */
    CKM_DSA_KEY_PAIR_GEN(0x10),

    /** CKM_DSA */
    CKM_DSA(0x11),

    /** CKM_DSA_SHA1 */
    CKM_DSA_SHA1(0x12),

    /** CKM_DH_PKCS_KEY_PAIR_GEN */
    CKM_DH_PKCS_KEY_PAIR_GEN(0x20),

    /** CKM_DH_PKCS_DERIVE */
    CKM_DH_PKCS_DERIVE(0x21),

    /** CKM_X9_42_DH_KEY_PAIR_GEN */
    CKM_X9_42_DH_KEY_PAIR_GEN(0x30),

    /** CKM_X9_42_DH_DERIVE */
    CKM_X9_42_DH_DERIVE(0x31),

    /** CKM_X9_42_DH_HYBRID_DERIVE */
    CKM_X9_42_DH_HYBRID_DERIVE(0x32),

    /** CKM_X9_42_MQV_DERIVE */
    CKM_X9_42_MQV_DERIVE(0x33),

    /** CKM_SHA256_RSA_PKCS */
    CKM_SHA256_RSA_PKCS(0x40),

    /** CKM_SHA384_RSA_PKCS */
    CKM_SHA384_RSA_PKCS(0x41),

    /** CKM_SHA512_RSA_PKCS */
    CKM_SHA512_RSA_PKCS(0x42),

    /** CKM_SHA256_RSA_PKCS_PSS */
    CKM_SHA256_RSA_PKCS_PSS(0x43),

    /** CKM_SHA384_RSA_PKCS_PSS */
    CKM_SHA384_RSA_PKCS_PSS(0x44),

    /** CKM_SHA512_RSA_PKCS_PSS */
    CKM_SHA512_RSA_PKCS_PSS(0x45),

    /** CKM_SHA224_RSA_PKCS */
    CKM_SHA224_RSA_PKCS(0x46),

    /** CKM_SHA224_RSA_PKCS_PSS */
    CKM_SHA224_RSA_PKCS_PSS(0x47),

    /** CKM_RC2_KEY_GEN */
    CKM_RC2_KEY_GEN(0x100),

    /** CKM_RC2_ECB */
    CKM_RC2_ECB(0x101),

    /** CKM_RC2_CBC */
    CKM_RC2_CBC(0x102),

    /** CKM_RC2_MAC */
    CKM_RC2_MAC(0x103),

    /** CKM_RC2_MAC_GENERAL */
    CKM_RC2_MAC_GENERAL(0x104),

    /** CKM_RC2_CBC_PAD */
    CKM_RC2_CBC_PAD(0x105),

    /** CKM_RC4_KEY_GEN */
    CKM_RC4_KEY_GEN(0x110),

    /** CKM_RC4 */
    CKM_RC4(0x111),

    /** CKM_DES_KEY_GEN */
    CKM_DES_KEY_GEN(0x120),

    /** CKM_DES_ECB */
    CKM_DES_ECB(0x121),

    /** CKM_DES_CBC */
    CKM_DES_CBC(0x122),

    /** CKM_DES_MAC */
    CKM_DES_MAC(0x123),

    /** CKM_DES_MAC_GENERAL */
    CKM_DES_MAC_GENERAL(0x124),

    /** CKM_DES_CBC_PAD */
    CKM_DES_CBC_PAD(0x125),

    /** CKM_DES2_KEY_GEN */
    CKM_DES2_KEY_GEN(0x130),

    /** CKM_DES3_KEY_GEN */
    CKM_DES3_KEY_GEN(0x131),

    /** CKM_DES3_ECB */
    CKM_DES3_ECB(0x132),

    /** CKM_DES3_CBC */
    CKM_DES3_CBC(0x133),

    /** CKM_DES3_MAC */
    CKM_DES3_MAC(0x134),

    /** CKM_DES3_MAC_GENERAL */
    CKM_DES3_MAC_GENERAL(0x135),

    /** CKM_DES3_CBC_PAD */
    CKM_DES3_CBC_PAD(0x136),

    /** CKM_CDMF_KEY_GEN */
    CKM_CDMF_KEY_GEN(0x140),

    /** CKM_CDMF_ECB */
    CKM_CDMF_ECB(0x141),

    /** CKM_CDMF_CBC */
    CKM_CDMF_CBC(0x142),

    /** CKM_CDMF_MAC */
    CKM_CDMF_MAC(0x143),

    /** CKM_CDMF_MAC_GENERAL */
    CKM_CDMF_MAC_GENERAL(0x144),

    /** CKM_CDMF_CBC_PAD */
    CKM_CDMF_CBC_PAD(0x145),

    /** CKM_DES_OFB64 */
    CKM_DES_OFB64(0x150),

    /** CKM_DES_OFB8 */
    CKM_DES_OFB8(0x151),

    /** CKM_DES_CFB64 */
    CKM_DES_CFB64(0x152),

    /** CKM_DES_CFB8 */
    CKM_DES_CFB8(0x153),

    /** CKM_MD2 */
    CKM_MD2(0x200),

    /** CKM_MD2_HMAC */
    CKM_MD2_HMAC(0x201),

    /** CKM_MD2_HMAC_GENERAL */
    CKM_MD2_HMAC_GENERAL(0x202),

    /** CKM_MD5 */
    CKM_MD5(0x210),

    /** CKM_MD5_HMAC */
    CKM_MD5_HMAC(0x211),

    /** CKM_MD5_HMAC_GENERAL */
    CKM_MD5_HMAC_GENERAL(0x212),

    /** CKM_SHA_1 */
    CKM_SHA_1(0x220),

    /** CKM_SHA_1_HMAC */
    CKM_SHA_1_HMAC(0x221),

    /** CKM_SHA_1_HMAC_GENERAL */
    CKM_SHA_1_HMAC_GENERAL(0x222),

    /** CKM_RIPEMD128 */
    CKM_RIPEMD128(0x230),
    /** CKM_RIPEMD128_HMAC */
    CKM_RIPEMD128_HMAC(0x231),

    /** CKM_RIPEMD128_HMAC_GENERAL */
    CKM_RIPEMD128_HMAC_GENERAL(0x232),

    /** CKM_RIPEMD160 */
    CKM_RIPEMD160(0x240),

    /** CKM_RIPEMD160_HMAC */
    CKM_RIPEMD160_HMAC(0x241),

    /** CKM_RIPEMD160_HMAC_GENERAL */
    CKM_RIPEMD160_HMAC_GENERAL(0x242),

    /** CKM_SHA256 */
    CKM_SHA256(0x250),

    /** CKM_SHA256_HMAC */
    CKM_SHA256_HMAC(0x251),

    /** CKM_SHA256_HMAC_GENERAL */
    CKM_SHA256_HMAC_GENERAL(0x252),

    /** CKM_SHA224 */
    CKM_SHA224(0x255),

    /** CKM_SHA224_HMAC */
    CKM_SHA224_HMAC(0x256),

    /** CKM_SHA224_HMAC_GENERAL */
    CKM_SHA224_HMAC_GENERAL(0x257),

    /** CKM_SHA384 */
    CKM_SHA384(0x260),

    /** CKM_SHA384_HMAC */
    CKM_SHA384_HMAC(0x261),

    /** CKM_SHA384_HMAC_GENERAL */
    CKM_SHA384_HMAC_GENERAL(0x262),

    /** CKM_SHA512 */
    CKM_SHA512(0x270),

    /** CKM_SHA512_HMAC */
    CKM_SHA512_HMAC(0x271),

    /** CKM_SHA512_HMAC_GENERAL */
    CKM_SHA512_HMAC_GENERAL(0x272),

    /** CKM_SECURID_KEY_GEN */
    CKM_SECURID_KEY_GEN(0x280),

    /** CKM_SECURID */
    CKM_SECURID(0x282),

    /** CKM_HOTP_KEY_GEN */
    CKM_HOTP_KEY_GEN(0x290),

    /** CKM_HOTP */
    CKM_HOTP(0x291),

    /** CKM_ACTI */
    CKM_ACTI(0x2a0),

    /** CKM_ACTI_KEY_GEN */
    CKM_ACTI_KEY_GEN(0x2a1),

    /** CKM_CAST_KEY_GEN */
    CKM_CAST_KEY_GEN(0x300),

    /** CKM_CAST_ECB */
    CKM_CAST_ECB(0x301),

    /** CKM_CAST_CBC */
    CKM_CAST_CBC(0x302),

    /** CKM_CAST_MAC */
    CKM_CAST_MAC(0x303),

    /** CKM_CAST_MAC_GENERAL */
    CKM_CAST_MAC_GENERAL(0x304),

    /** CKM_CAST_CBC_PAD */
    CKM_CAST_CBC_PAD(0x305),

    /** CKM_CAST3_KEY_GEN */
    CKM_CAST3_KEY_GEN(0x310),

    /** CKM_CAST3_ECB */
    CKM_CAST3_ECB(0x311),

    /** CKM_CAST3_CBC */
    CKM_CAST3_CBC(0x312),

    /** CKM_CAST3_MAC */
    CKM_CAST3_MAC(0x313),

    /** CKM_CAST3_MAC_GENERAL */
    CKM_CAST3_MAC_GENERAL(0x314),

    /** CKM_CAST3_CBC_PAD */
    CKM_CAST3_CBC_PAD(0x315),

    /** CKM_CAST5_KEY_GEN, CKM_CAST128_KEY_GEN */
    CKM_CAST5_KEY_GEN(0x320),
    /**
     * Alias of CKM_CAST5_KEY_GEN with the same code 0x320. Because it is declared second, read
     * resolves 0x320 to the CAST5 name and never to this one. write emits identical bytes for
     * either name.
     */
    CKM_CAST128_KEY_GEN(0x320),

    /** CKM_CAST5_ECB, CKM_CAST128_ECB */
    CKM_CAST5_ECB(0x321),
    /**
     * Same code 0x321 as CKM_CAST5_ECB. findByCkmValue(0x321) returns [CKM_CAST5_ECB,
     * CKM_CAST128_ECB], and read takes index 0.
     */
    CKM_CAST128_ECB(0x321),

    /** CKM_CAST5_CBC, CKM_CAST128_CBC */
    CKM_CAST5_CBC(0x322),
    /**
     * Shares 0x322 with the CAST5 constant above. Moving this line above that constant would
     * change which name read returns for 0x322.
     */
    CKM_CAST128_CBC(0x322),

    /** CKM_CAST5_MAC, CKM_CAST128_MAC */
    CKM_CAST5_MAC(0x323),
    /**
     * Duplicate of code 0x323. It is reachable through findByCkmValue as the second list element,
     * but never through read.
     */
    CKM_CAST128_MAC(0x323),

    /** CKM_CAST5_MAC_GENERAL, CKM_CAST128_MAC_GENERAL */
    CKM_CAST5_MAC_GENERAL(0x324),
    /**
     * Shares 0x324 with CKM_CAST5_MAC_GENERAL. Comparing the two constants with == or equals gives
     * false even though their codes and written bytes match.
     */
    CKM_CAST128_MAC_GENERAL(0x324),

    /** CKM_CAST5_CBC_PAD, CKM_CAST128_CBC_PAD */
    CKM_CAST5_CBC_PAD(0x325),
    /**
     * Alias for 0x325. Code that must accept both names should compare getCkmValue() results
     * rather than enum identity.
     */
    CKM_CAST128_CBC_PAD(0x325),

    /** CKM_RC5_KEY_GEN */
    CKM_RC5_KEY_GEN(0x330),

    /** CKM_RC5_ECB */
    CKM_RC5_ECB(0x331),

    /** CKM_RC5_CBC */
    CKM_RC5_CBC(0x332),

    /** CKM_RC5_MAC */
    CKM_RC5_MAC(0x333),

    /** CKM_RC5_MAC_GENERAL */
    CKM_RC5_MAC_GENERAL(0x334),

    /** CKM_RC5_CBC_PAD */
    CKM_RC5_CBC_PAD(0x335),

    /** CKM_IDEA_KEY_GEN */
    CKM_IDEA_KEY_GEN(0x340),

    /** CKM_IDEA_ECB */
    CKM_IDEA_ECB(0x341),

    /** CKM_IDEA_CBC */
    CKM_IDEA_CBC(0x342),

    /** CKM_IDEA_MAC */
    CKM_IDEA_MAC(0x343),

    /** CKM_IDEA_MAC_GENERAL */
    CKM_IDEA_MAC_GENERAL(0x344),

    /** CKM_IDEA_CBC_PAD */
    CKM_IDEA_CBC_PAD(0x345),

    /** CKM_GENERIC_SECRET_KEY_GEN */
    CKM_GENERIC_SECRET_KEY_GEN(0x350),

    /** CKM_CONCATENATE_BASE_AND_KEY */
    CKM_CONCATENATE_BASE_AND_KEY(0x360),

    /** CKM_CONCATENATE_BASE_AND_DATA */
    CKM_CONCATENATE_BASE_AND_DATA(0x362),

    /** CKM_CONCATENATE_DATA_AND_BASE */
    CKM_CONCATENATE_DATA_AND_BASE(0x363),

    /** CKM_XOR_BASE_AND_DATA */
    CKM_XOR_BASE_AND_DATA(0x364),

    /** CKM_EXTRACT_KEY_FROM_KEY */
    CKM_EXTRACT_KEY_FROM_KEY(0x365),

    /** CKM_SSL3_PRE_MASTER_KEY_GEN */
    CKM_SSL3_PRE_MASTER_KEY_GEN(0x370),

    /** CKM_SSL3_MASTER_KEY_DERIVE */
    CKM_SSL3_MASTER_KEY_DERIVE(0x371),

    /** CKM_SSL3_KEY_AND_MAC_DERIVE */
    CKM_SSL3_KEY_AND_MAC_DERIVE(0x372),

    /** CKM_SSL3_MASTER_KEY_DERIVE_DH */
    CKM_SSL3_MASTER_KEY_DERIVE_DH(0x373),

    /** CKM_TLS_PRE_MASTER_KEY_GEN */
    CKM_TLS_PRE_MASTER_KEY_GEN(0x374),

    /** CKM_TLS_MASTER_KEY_DERIVE */
    CKM_TLS_MASTER_KEY_DERIVE(0x375),

    /** CKM_TLS_KEY_AND_MAC_DERIVE */
    CKM_TLS_KEY_AND_MAC_DERIVE(0x376),

    /** CKM_TLS_MASTER_KEY_DERIVE_DH */
    CKM_TLS_MASTER_KEY_DERIVE_DH(0x377),

    /** CKM_TLS_PRF */
    CKM_TLS_PRF(0x378),

    /** CKM_SSL3_MD5_MAC */
    CKM_SSL3_MD5_MAC(0x380),

    /** CKM_SSL3_SHA1_MAC */
    CKM_SSL3_SHA1_MAC(0x381),

    /** CKM_MD5_KEY_DERIVATION */
    CKM_MD5_KEY_DERIVATION(0x390),

    /** CKM_MD2_KEY_DERIVATION */
    CKM_MD2_KEY_DERIVATION(0x391),

    /** CKM_SHA1_KEY_DERIVATION */
    CKM_SHA1_KEY_DERIVATION(0x392),

    /** CKM_SHA256_KEY_DERIVATION */
    CKM_SHA256_KEY_DERIVATION(0x393),

    /** CKM_SHA384_KEY_DERIVATION */
    CKM_SHA384_KEY_DERIVATION(0x394),

    /** CKM_SHA512_KEY_DERIVATION */
    CKM_SHA512_KEY_DERIVATION(0x395),

    /** CKM_SHA224_KEY_DERIVATION */
    CKM_SHA224_KEY_DERIVATION(0x396),

    /** CKM_PBE_MD2_DES_CBC */
    CKM_PBE_MD2_DES_CBC(0x3a0),

    /** CKM_PBE_MD5_DES_CBC */
    CKM_PBE_MD5_DES_CBC(0x3a1),

    /** CKM_PBE_MD5_CAST_CBC */
    CKM_PBE_MD5_CAST_CBC(0x3a2),

    /** CKM_PBE_MD5_CAST3_CBC */
    CKM_PBE_MD5_CAST3_CBC(0x3a3),

    /** CKM_PBE_MD5_CAST5_CBC, CKM_PBE_MD5_CAST128_CBC */
    CKM_PBE_MD5_CAST5_CBC(0x3a4),
    /**
     * Shares 0x3a4 with CKM_PBE_MD5_CAST5_CBC, which is declared first and is therefore the one
     * read produces.
     */
    CKM_PBE_MD5_CAST128_CBC(0x3a4),

    /** CKM_PBE_SHA1_CAST5_CBC, CKM_PBE_SHA1_CAST128_CBC */
    CKM_PBE_SHA1_CAST5_CBC(0x3a5),
    /**
     * Shares 0x3a5 with CKM_PBE_SHA1_CAST5_CBC. The lookup list for 0x3a5 holds both names, this
     * one second.
     */
    CKM_PBE_SHA1_CAST128_CBC(0x3a5),

    /** CKM_PBE_SHA1_RC4_128 */
    CKM_PBE_SHA1_RC4_128(0x3a6),

    /** CKM_PBE_SHA1_RC4_40 */
    CKM_PBE_SHA1_RC4_40(0x3a7),

    /** CKM_PBE_SHA1_DES3_EDE_CBC */
    CKM_PBE_SHA1_DES3_EDE_CBC(0x3a8),

    /** CKM_PBE_SHA1_DES2_EDE_CBC */
    CKM_PBE_SHA1_DES2_EDE_CBC(0x3a9),

    /** CKM_PBE_SHA1_RC2_128_CBC */
    CKM_PBE_SHA1_RC2_128_CBC(0x3aa),

    /** CKM_PBE_SHA1_RC2_40_CBC */
    CKM_PBE_SHA1_RC2_40_CBC(0x3ab),

    /** CKM_PKCS5_PBKD2 */
    CKM_PKCS5_PBKD2(0x3b0),

    /** CKM_PBA_SHA1_WITH_SHA1_HMAC */
    CKM_PBA_SHA1_WITH_SHA1_HMAC(0x3c0),

    /** CKM_WTLS_PRE_MASTER_KEY_GEN */
    CKM_WTLS_PRE_MASTER_KEY_GEN(0x3d0),

    /** CKM_WTLS_MASTER_KEY_DERIVE */
    CKM_WTLS_MASTER_KEY_DERIVE(0x3d1),

    /** CKM_WTLS_MASTER_KEY_DERIVE_DH_ECC */
    CKM_WTLS_MASTER_KEY_DERIVE_DH_ECC(0x3d2),

    /** CKM_WTLS_PRF */
    CKM_WTLS_PRF(0x3d3),

    /** CKM_WTLS_SERVER_KEY_AND_MAC_DERIVE */
    CKM_WTLS_SERVER_KEY_AND_MAC_DERIVE(0x3d4),

    /** CKM_WTLS_CLIENT_KEY_AND_MAC_DERIVE */
    CKM_WTLS_CLIENT_KEY_AND_MAC_DERIVE(0x3d5),

    /** CKM_KEY_WRAP_LYNKS */
    CKM_KEY_WRAP_LYNKS(0x400),

    /** CKM_KEY_WRAP_SET_OAEP */
    CKM_KEY_WRAP_SET_OAEP(0x401),

    /** CKM_CMS_SIG */
    CKM_CMS_SIG(0x500),

    /** CKM_KIP_DERIVE */
    CKM_KIP_DERIVE(0x510),

    /** CKM_KIP_WRAP */
    CKM_KIP_WRAP(0x511),

    /** CKM_KIP_MAC */
    CKM_KIP_MAC(0x512),

    /** CKM_CAMELLIA_KEY_GEN */
    CKM_CAMELLIA_KEY_GEN(0x550),

    /** CKM_CAMELLIA_ECB */
    CKM_CAMELLIA_ECB(0x551),

    /** CKM_CAMELLIA_CBC */
    CKM_CAMELLIA_CBC(0x552),

    /** CKM_CAMELLIA_MAC */
    CKM_CAMELLIA_MAC(0x553),

    /** CKM_CAMELLIA_MAC_GENERAL */
    CKM_CAMELLIA_MAC_GENERAL(0x554),

    /** CKM_CAMELLIA_CBC_PAD */
    CKM_CAMELLIA_CBC_PAD(0x555),

    /** CKM_CAMELLIA_ECB_ENCRYPT_DATA */
    CKM_CAMELLIA_ECB_ENCRYPT_DATA(0x556),

    /** CKM_CAMELLIA_CBC_ENCRYPT_DATA */
    CKM_CAMELLIA_CBC_ENCRYPT_DATA(0x557),

    /** CKM_CAMELLIA_CTR */
    CKM_CAMELLIA_CTR(0x558),

    /** CKM_ARIA_KEY_GEN */
    CKM_ARIA_KEY_GEN(0x560),

    /** CKM_ARIA_ECB */
    CKM_ARIA_ECB(0x561),

    /** CKM_ARIA_CBC */
    CKM_ARIA_CBC(0x562),

    /** CKM_ARIA_MAC */
    CKM_ARIA_MAC(0x563),

    /** CKM_ARIA_MAC_GENERAL */
    CKM_ARIA_MAC_GENERAL(0x564),

    /** CKM_ARIA_CBC_PAD */
    CKM_ARIA_CBC_PAD(0x565),

    /** CKM_ARIA_ECB_ENCRYPT_DATA */
    CKM_ARIA_ECB_ENCRYPT_DATA(0x566),

    /** CKM_ARIA_CBC_ENCRYPT_DATA */
    CKM_ARIA_CBC_ENCRYPT_DATA(0x567),

    /** CKM_SKIPJACK_KEY_GEN */
    CKM_SKIPJACK_KEY_GEN(0x1000),

    /** CKM_SKIPJACK_ECB64 */
    CKM_SKIPJACK_ECB64(0x1001),

    /** CKM_SKIPJACK_CBC64 */
    CKM_SKIPJACK_CBC64(0x1002),

    /** CKM_SKIPJACK_OFB64 */
    CKM_SKIPJACK_OFB64(0x1003),

    /** CKM_SKIPJACK_CFB64 */
    CKM_SKIPJACK_CFB64(0x1004),

    /** CKM_SKIPJACK_CFB32 */
    CKM_SKIPJACK_CFB32(0x1005),

    /** CKM_SKIPJACK_CFB16 */
    CKM_SKIPJACK_CFB16(0x1006),

    /** CKM_SKIPJACK_CFB8 */
    CKM_SKIPJACK_CFB8(0x1007),

    /** CKM_SKIPJACK_WRAP */
    CKM_SKIPJACK_WRAP(0x1008),

    /** CKM_SKIPJACK_PRIVATE_WRAP */
    CKM_SKIPJACK_PRIVATE_WRAP(0x1009),

    /** CKM_SKIPJACK_RELAYX */
    CKM_SKIPJACK_RELAYX(0x100a),

    /** CKM_KEA_KEY_PAIR_GEN */
    CKM_KEA_KEY_PAIR_GEN(0x1010),

    /** CKM_KEA_KEY_DERIVE */
    CKM_KEA_KEY_DERIVE(0x1011),

    /** CKM_FORTEZZA_TIMESTAMP */
    CKM_FORTEZZA_TIMESTAMP(0x1020),

    /** CKM_BATON_KEY_GEN */
    CKM_BATON_KEY_GEN(0x1030),

    /** CKM_BATON_ECB128 */
    CKM_BATON_ECB128(0x1031),

    /** CKM_BATON_ECB96 */
    CKM_BATON_ECB96(0x1032),

    /** CKM_BATON_CBC128 */
    CKM_BATON_CBC128(0x1033),

    /** CKM_BATON_COUNTER */
    CKM_BATON_COUNTER(0x1034),

    /** CKM_BATON_SHUFFLE */
    CKM_BATON_SHUFFLE(0x1035),

    /** CKM_BATON_WRAP */
    CKM_BATON_WRAP(0x1036),

    /** CKM_ECDSA_KEY_PAIR_GEN, CKM_EC_KEY_PAIR_GEN */
    CKM_ECDSA_KEY_PAIR_GEN(0x1040),
    /**
     * Shares 0x1040 with CKM_ECDSA_KEY_PAIR_GEN, so a code read from a buffer comes back as the
     * ECDSA name, never this one.
     */
    CKM_EC_KEY_PAIR_GEN(0x1040),

    /** CKM_ECDSA */
    CKM_ECDSA(0x1041),

    /** CKM_ECDSA_SHA1 */
    CKM_ECDSA_SHA1(0x1042),

   /** CKM_ECDH1_DERIVE */
    CKM_ECDH1_DERIVE(0x1050),

    /** CKM_ECDH1_COFACTOR_DERIVE */
    CKM_ECDH1_COFACTOR_DERIVE(0x1051),

    /** CKM_ECMQV_DERIVE */
    CKM_ECMQV_DERIVE(0x1052),

    /** CKM_JUNIPER_KEY_GEN */
    CKM_JUNIPER_KEY_GEN(0x1060),

    /** CKM_JUNIPER_ECB128 */
    CKM_JUNIPER_ECB128(0x1061),

    /** CKM_JUNIPER_CBC128 */
    CKM_JUNIPER_CBC128(0x1062),

    /** CKM_JUNIPER_COUNTER */
    CKM_JUNIPER_COUNTER(0x1063),

    /** CKM_JUNIPER_SHUFFLE */
    CKM_JUNIPER_SHUFFLE(0x1064),

    /** CKM_JUNIPER_WRAP */
    CKM_JUNIPER_WRAP(0x1065),

    /** CKM_FASTHASH */
    CKM_FASTHASH(0x1070),

    /** CKM_AES_KEY_GEN */
    CKM_AES_KEY_GEN(0x1080),

    /** CKM_AES_ECB */
    CKM_AES_ECB(0x1081),

    /** CKM_AES_CBC */
    CKM_AES_CBC(0x1082),

    /** CKM_AES_MAC */
    CKM_AES_MAC(0x1083),

    /** CKM_AES_MAC_GENERAL */
    CKM_AES_MAC_GENERAL(0x1084),

    /** CKM_AES_CBC_PAD */
    CKM_AES_CBC_PAD(0x1085),

    /** CKM_AES_CTR */
    CKM_AES_CTR(0x1086),

    /** CKM_BLOWFISH_KEY_GEN */
    CKM_BLOWFISH_KEY_GEN(0x1090),

    /** CKM_BLOWFISH_CBC */
    CKM_BLOWFISH_CBC(0x1091),

    /** CKM_TWOFISH_KEY_GEN */
    CKM_TWOFISH_KEY_GEN(0x1092),

    /** CKM_TWOFISH_CBC */
    CKM_TWOFISH_CBC(0x1093),

    /** CKM_DES_ECB_ENCRYPT_DATA */
    CKM_DES_ECB_ENCRYPT_DATA(0x1100),

    /** CKM_DES_CBC_ENCRYPT_DATA */
    CKM_DES_CBC_ENCRYPT_DATA(0x1101),

    /** CKM_DES3_ECB_ENCRYPT_DATA */
    CKM_DES3_ECB_ENCRYPT_DATA(0x1102),

    /** CKM_DES3_CBC_ENCRYPT_DATA */
    CKM_DES3_CBC_ENCRYPT_DATA(0x1103),

    /** CKM_AES_ECB_ENCRYPT_DATA */
    CKM_AES_ECB_ENCRYPT_DATA(0x1104),

    /** CKM_AES_CBC_ENCRYPT_DATA */
    CKM_AES_CBC_ENCRYPT_DATA(0x1105),

    /** CKM_DSA_PARAMETER_GEN */
    CKM_DSA_PARAMETER_GEN(0x2000),

    /** CKM_DH_PKCS_PARAMETER_GEN */
    CKM_DH_PKCS_PARAMETER_GEN(0x2001),

    /** CKM_X9_42_DH_PARAMETER_GEN */
    CKM_X9_42_DH_PARAMETER_GEN(0x2002),

    /** CKM_GOSTR3410_KEY_PAIR_GEN */
    CKM_GOSTR3410_KEY_PAIR_GEN(0x1200),

    /** CKM_GOSTR3410 */
    CKM_GOSTR3410(0x1201),

    /** CKM_GOSTR3410_WITH_GOSTR3411 */
    CKM_GOSTR3410_WITH_GOSTR3411(0x1202),

    /** CKM_GOSTR3410_KEY_WRAP */
    CKM_GOSTR3410_KEY_WRAP(0x1203),

    /** CKM_GOSTR3410_DERIVE */
    CKM_GOSTR3410_DERIVE(0x1204),

    /** CKM_GOSTR3411 */
    CKM_GOSTR3411(0x1210),

    /** CKM_GOSTR3411_HMAC */
    CKM_GOSTR3411_HMAC(0x1211),

    /** CKM_GOST28147_KEY_GEN */
    CKM_GOST28147_KEY_GEN(0x1220),

    /** CKM_GOST28147_ECB */
    CKM_GOST28147_ECB(0x1221),

    /** CKM_GOST28147 */
    CKM_GOST28147(0x1222),

    /** CKM_GOST28147_MAC */
    CKM_GOST28147_MAC(0x1223),

    /** CKM_GOST28147_KEY_WRAP */
    CKM_GOST28147_KEY_WRAP(0x1224),

    /** CKM_GOSTR3410_256_KEY_PAIR_GEN */
    CKM_GOSTR3410_256_KEY_PAIR_GEN(0x1200),

    /** CKM_GOSTR3410_256 */
    CKM_GOSTR3410_256(0x1201),

    /** CKM_GOSTR3410_512_KEY_PAIR_GEN */
    CKM_GOSTR3410_512_KEY_PAIR_GEN(0xd4321005L),

    /** CKM_GOSTR3410_512 */
    CKM_GOSTR3410_512(0xd4321006L),

    /** CKM_GOSTR3410_12_DERIVE */
    CKM_GOSTR3410_12_DERIVE(0xd4321007L),

    /** CKM_GOSTR3410_WITH_GOSTR3411_12_256 */
    CKM_GOSTR3410_WITH_GOSTR3411_12_256(0xd4321008L),

    /** CKM_GOSTR3410_WITH_GOSTR3411_12_512 */
    CKM_GOSTR3410_WITH_GOSTR3411_12_512(0xd4321009L),

    /** CKM_GOSTR3410_PUBLIC_KEY_DERIVE */
    CKM_GOSTR3410_PUBLIC_KEY_DERIVE(0xd432100aL),

    /** CKM_GOSTR3410_512_PUBLIC_KEY_DERIVE */
    CKM_GOSTR3410_512_PUBLIC_KEY_DERIVE(0xd432100bL),

    /** CKM_TLS_GOST_PRF */
    CKM_TLS_GOST_PRF(0xd4321030L),

    /** CKM_TLS_GOST_PRE_MASTER_KEY_GEN */
    CKM_TLS_GOST_PRE_MASTER_KEY_GEN(0xd4321031L),

    /** CKM_TLS_GOST_MASTER_KEY_DERIVE */
    CKM_TLS_GOST_MASTER_KEY_DERIVE(0xd4321032L),

    /** CKM_TLS_GOST_KEY_AND_MAC_DERIVE */
    CKM_TLS_GOST_KEY_AND_MAC_DERIVE(0xd4321033L),

    /** CKM_GOSTR3411_12_256 */
    CKM_GOSTR3411_12_256(0xd4321012L),

    /** CKM_GOSTR3411_12_512 */
    CKM_GOSTR3411_12_512(0xd4321013L),

    /** CKM_GOSTR3411_12_256_HMAC */
    CKM_GOSTR3411_12_256_HMAC(0xd4321014L),

    /** CKM_GOSTR3411_12_512_HMAC */
    CKM_GOSTR3411_12_512_HMAC(0xd4321015L),

    /** CKM_TLS_GOST_PRF_2012_256 */
    CKM_TLS_GOST_PRF_2012_256(0xd4321016L),

    /** CKM_TLS_GOST_PRF_2012_512 */
    CKM_TLS_GOST_PRF_2012_512(0xd4321017L),

    /** CKM_TLS_GOST_MASTER_KEY_DERIVE_2012_256 */
    CKM_TLS_GOST_MASTER_KEY_DERIVE_2012_256(0xd4321018L),

    /** CKM_KUZNECHIK_KEY_GEN */
    CKM_KUZNECHIK_KEY_GEN(0xd4321019L),

    /** CKM_KUZNECHIK_ECB */
    CKM_KUZNECHIK_ECB(0xd432101aL),

    /** CKM_KUZNECHIK_CTR */
    CKM_KUZNECHIK_CTR(0xd432101bL),

    /** CKM_KUZNECHIK_CFB */
    CKM_KUZNECHIK_CFB(0xd432101cL),

    /** CKM_KUZNECHIK_OFB */
    CKM_KUZNECHIK_OFB(0xd432101dL),

    /** CKM_KUZNECHIK_CBC */
    CKM_KUZNECHIK_CBC(0xd432101eL),

    /** CKM_KUZNECHIK_MAC */
    CKM_KUZNECHIK_MAC(0xd432101fL),

    /** CKM_KUZNECHIK_MGM */
    CKM_KUZNECHIK_MGM(0xa7300053L),

    /** CKM_MAGMA_KEY_GEN */
    CKM_MAGMA_KEY_GEN(0xd432102aL),

    /** CKM_MAGMA_ECB */
    CKM_MAGMA_ECB(0xd4321029L),

    /** CKM_MAGMA_CTR */
    CKM_MAGMA_CTR(0xd4321020L),

    /** CKM_MAGMA_CFB */
    CKM_MAGMA_CFB(0xd4321021L),

    /** CKM_MAGMA_OFB */
    CKM_MAGMA_OFB(0xd4321022L),

    /** CKM_MAGMA_CBC */
    CKM_MAGMA_CBC(0xd4321023L),

    /** CKM_MAGMA_MAC */
    CKM_MAGMA_MAC(0xd4321024L),

    /** CKM_MAGMA_MGM */
    CKM_MAGMA_MGM(0xa7300052L),

    /** CKM_DERIVE_4357 */
    CKM_DERIVE_4357(0xd4321025L),

    /** CKM_KDF_GOSTR3411_2012_256 */
    CKM_KDF_GOSTR3411_2012_256(0xd4321026L),

    /** UNKNOWN */
    UNKNOWN(0xffffffffL);

    /**
     * Mechanism code kept as a long. Most codes fit in the low 32 bits, and the 0xd43210xxL and
     * 0xa73000xxL ones are written with an L suffix so they stay positive instead of
     * sign-extending. The lookup masks with 0xFFFFFFFFL, so all stored codes here fall inside that
     * mask.
     */
    private long ckmValue;

    /**
     * Stores the code passed in each constant declaration. An int literal such as 0x1080 widens to
     * the same long, so no masking is needed here.
     */
    MechanismType(long code) {
        this.ckmValue = code;
    }

    /**
     * Returns the raw code that write emits. Aliases return equal values, which makes this the
     * reliable way to test two constants for the same mechanism.
     */
    public final long getCkmValue() {
        return ckmValue;
    }

    /**
     * Lazily built index from code to every constant carrying it. It is volatile so the fully
     * built map published at assignment is seen by other threads without locking. It stays null
     * until the first findByCkmValue call.
     */
    private static volatile Map<Long, List<MechanismType>> codeTypeMap = null;

    /**
     * Returns the constants that share the given code, in declaration order, or null when none
     * match. The returned list is the one held inside the shared map, so callers must not add to
     * it or remove from it, or every later lookup would see the change.
     */
    public static List<MechanismType> findByCkmValue(long ckmValue) {
        // Keeps only the low 32 bits, so an int code that was sign-extended into a long still
        // matches. For example, -1L becomes 0xFFFFFFFFL and finds [UNKNOWN]. A value such as
        // 0x100001082L becomes 0x1082 and finds [CKM_AES_CBC].
        ckmValue = ckmValue & 0xFFFFFFFFL;
        // First check without the lock: once the map exists, lookups skip synchronization
        // entirely.
        if(codeTypeMap == null ) {
            // Class-level lock, so only one thread builds the map.
            synchronized (MechanismType.class) {
                // Second check under the lock. A thread that waited here while another thread
                // built the map must not build it again.
                if(codeTypeMap == null) {
                    // Filled in a local variable and published only at the end, so no other thread
                    // can ever see a partly filled map through the volatile field.
                    Map<Long, List<MechanismType>> map = new HashMap<Long, List<MechanismType>>();
                    // values() follows declaration order, which fixes the order inside each list
                    // and therefore the alias that read picks.
                    for(MechanismType type : values()) {
                        // type.ckmValue is boxed to Long here and the query key at the return is
                        // boxed to Long too, so lookups match. Keys of another boxed type, such as
                        // Integer, would never be found.
                        List<MechanismType> types = map.get(type.ckmValue);
                        // The first constant seen for a code gets a new list, and later aliases
                        // append to it. For 0x1200 the list ends up as
                        // [CKM_GOSTR3410_KEY_PAIR_GEN, CKM_GOSTR3410_256_KEY_PAIR_GEN].
                        if(types == null) {
                            types = new ArrayList<MechanismType>();
                            map.put(type.ckmValue, types);
                        }
                        // Runs for every constant, including UNKNOWN, so the code 0xFFFFFFFF also
                        // resolves to a list.
                        types.add(type);
                    }
                    // The only write to the volatile field. After it, the first check at the top
                    // sees a non-null map and every later call goes straight to the get.
                    codeTypeMap = map;
                }
            }
        }


        // Plain get on a map that is no longer modified. It yields null for codes that no constant
        // declares, such as 0x0f.
        return codeTypeMap.get(ckmValue);
    }

    /**
     * Decodes a mechanism constant from the buffer's current position. It never returns null,
     * because unmatched codes map to UNKNOWN. The size argument does not affect the result.
     */
    public static MechanismType read(NativeBuffer buffer, int size) {
        // Reads an unsigned CK_MECHANISM_TYPE value, whose width is set by CkDataType.
        // findByCkmValue still masks it to 32 bits.
        long ckmValue = buffer.readUnsignedValue(CkDataType.CK_MECHANISM_TYPE);
        // Example: a buffer holding 0x321 gives [CKM_CAST5_ECB, CKM_CAST128_ECB].
        List<MechanismType> types = findByCkmValue(ckmValue);
        // Index 0 is the earliest declared alias. A list from the map is never empty, because a
        // list is created only when a constant is added to it.
        if (types != null)
            return types.get(0);

        // Any code with no constant, including vendor codes outside this table, collapses to
        // UNKNOWN. Writing the result back then emits 0xFFFFFFFF rather than the code that was
        // read.
        return UNKNOWN;
    }

    /**
     * Encodes this constant's code as a CK_MECHANISM_TYPE, so a read followed by a write
     * round-trips every declared code. Aliases write the same bytes.
     */
    @Override
    public final void write(NativeBuffer buffer) {
        // Writes the stored long unchanged. The conversion to the native width is left to
        // NativeBuffer and CkDataType.
        buffer.writeValue(CkDataType.CK_MECHANISM_TYPE, ckmValue);
    }


    /**
     * Reports the attribute value size from the same CkDataType that write and read use, so all
     * three agree on the field width.
     */
    @Override
    public final int getSizeOfValue() {
        // Computed on each call from CK_MECHANISM_TYPE and not cached in the enum, so it always
        // follows that data type's size.
        return CkDataType.CK_MECHANISM_TYPE.computeSize();
    }
}
