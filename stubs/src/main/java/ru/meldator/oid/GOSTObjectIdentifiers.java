/* Stand-in for the maker's OID library: the CryptoPro GOST identifiers of RFC 4357 and RFC 4491. */
package ru.meldator.oid;

public final class GOSTObjectIdentifiers {

    private GOSTObjectIdentifiers() {
    }

    public static final ObjectIdentifier id_GostR3411_94 = new ObjectIdentifier("1.2.643.2.2.9");
    public static final ObjectIdentifier id_GostR3411_94_with_GostR3410_2001 = new ObjectIdentifier("1.2.643.2.2.3");
    public static final ObjectIdentifier id_HMACGostR3411_94 = new ObjectIdentifier("1.2.643.2.2.10");
    public static final ObjectIdentifier id_GostR3410_2001 = new ObjectIdentifier("1.2.643.2.2.19");
    public static final ObjectIdentifier id_Gost28147_89 = new ObjectIdentifier("1.2.643.2.2.21");
    public static final ObjectIdentifier id_GostR3410_2001DH = new ObjectIdentifier("1.2.643.2.2.98");
    public static final ObjectIdentifier id_GostR3411_94_CryptoProParamSet = new ObjectIdentifier("1.2.643.2.2.30.1");
    public static final ObjectIdentifier id_Gost28147_89_CryptoPro_A_ParamSet = new ObjectIdentifier("1.2.643.2.2.31.1");
    public static final ObjectIdentifier id_Gost28147_89_CryptoPro_B_ParamSet = new ObjectIdentifier("1.2.643.2.2.31.2");
    public static final ObjectIdentifier id_Gost28147_89_CryptoPro_C_ParamSet = new ObjectIdentifier("1.2.643.2.2.31.3");
    public static final ObjectIdentifier id_Gost28147_89_CryptoPro_D_ParamSet = new ObjectIdentifier("1.2.643.2.2.31.4");
    public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_A_ParamSet = new ObjectIdentifier("1.2.643.2.2.35.1");
    public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_B_ParamSet = new ObjectIdentifier("1.2.643.2.2.35.2");
    public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_C_ParamSet = new ObjectIdentifier("1.2.643.2.2.35.3");
    public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_XchA_ParamSet = new ObjectIdentifier("1.2.643.2.2.36.0");
    public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_XchB_ParamSet = new ObjectIdentifier("1.2.643.2.2.36.1");
}
