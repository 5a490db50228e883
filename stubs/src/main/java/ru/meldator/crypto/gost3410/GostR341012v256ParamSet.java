/* Stand-in for the maker's crypto library: the curves of GOST R 34.10-2012 with 256-bit keys (TC26 and CryptoPro). */
package ru.meldator.crypto.gost3410;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

public enum GostR341012v256ParamSet implements GostR3410ECParamSet {
    TC26_A(TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA),
    CryptoPro_A(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet),
    CryptoPro_B(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet),
    CryptoPro_C(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet),
    CryptoPro_XchA(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet),
    CryptoPro_XchB(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet);

    private final ObjectIdentifier identifier;

    GostR341012v256ParamSet(ObjectIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public ObjectIdentifier getIdentifier() {
        return identifier;
    }

    /** The set with this identifier, or null when there is none. */
    public static GostR341012v256ParamSet tryValueOf(ObjectIdentifier identifier) {
        return GostR3410ECParamSet.find(values(), identifier);
    }
}
