/* Stand-in for the maker's OID library: the TC26 identifiers (GOST R 34.10/34.11-2012, 34.12-2015). */
package ru.meldator.oid;

public final class TK26ObjectIdentifiers {

    private TK26ObjectIdentifiers() {
    }

    public static final ObjectIdentifier id_tc26_gost3410_12_256 = new ObjectIdentifier("1.2.643.7.1.1.1.1");
    public static final ObjectIdentifier id_tc26_gost3410_12_512 = new ObjectIdentifier("1.2.643.7.1.1.1.2");
    public static final ObjectIdentifier id_tc26_gost3411_12_256 = new ObjectIdentifier("1.2.643.7.1.1.2.2");
    public static final ObjectIdentifier id_tc26_gost3411_12_512 = new ObjectIdentifier("1.2.643.7.1.1.2.3");
    public static final ObjectIdentifier id_tc26_signwithdigest_gost3410_12_256 = new ObjectIdentifier("1.2.643.7.1.1.3.2");
    public static final ObjectIdentifier id_tc26_signwithdigest_gost3410_12_512 = new ObjectIdentifier("1.2.643.7.1.1.3.3");
    public static final ObjectIdentifier id_tc26_hmac_gost_3411_12_256 = new ObjectIdentifier("1.2.643.7.1.1.4.1");
    public static final ObjectIdentifier id_tc26_hmac_gost_3411_12_512 = new ObjectIdentifier("1.2.643.7.1.1.4.2");
    public static final ObjectIdentifier id_tc26_gostr3412_2015_magma = new ObjectIdentifier("1.2.643.7.1.1.5.1");
    public static final ObjectIdentifier id_tc26_gostr3412_2015_magma_ctracpkm = new ObjectIdentifier("1.2.643.7.1.1.5.1.1");
    public static final ObjectIdentifier id_tc26_gostr3412_2015_magma_ctracpkm_omac = new ObjectIdentifier("1.2.643.7.1.1.5.1.2");
    public static final ObjectIdentifier id_tc26_gostr3412_2015_kuznyechik = new ObjectIdentifier("1.2.643.7.1.1.5.2");
    public static final ObjectIdentifier id_tc26_gostr3412_2015_kuznyechik_ctracpkm = new ObjectIdentifier("1.2.643.7.1.1.5.2.1");
    public static final ObjectIdentifier id_tc26_gostr3412_2015_kuznyechik_ctracpkm_omac = new ObjectIdentifier("1.2.643.7.1.1.5.2.2");
    public static final ObjectIdentifier id_tc26_gost_3410_12_256_ParamSetA = new ObjectIdentifier("1.2.643.7.1.2.1.1.1");
    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetA = new ObjectIdentifier("1.2.643.7.1.2.1.2.1");
    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetB = new ObjectIdentifier("1.2.643.7.1.2.1.2.2");
    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetC = new ObjectIdentifier("1.2.643.7.1.2.1.2.3");
    public static final ObjectIdentifier id_tc26_gost_28147_param_Z = new ObjectIdentifier("1.2.643.7.1.2.5.1.1");
}
