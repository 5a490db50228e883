/* Stand-in for the maker's crypto library: the curves of GOST R 34.10-2001 (RFC 4357). */
package ru.meldator.crypto.gost3410;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

public enum GostR341001ParamSet implements GostR3410ECParamSet {
    CryptoPro_A(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet),
    CryptoPro_B(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet),
    CryptoPro_C(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet),
    CryptoPro_XchA(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet),
    CryptoPro_XchB(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet);

    private final ObjectIdentifier identifier;

    GostR341001ParamSet(ObjectIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public ObjectIdentifier getIdentifier() {
        return identifier;
    }

    /** The set with this identifier, or null when there is none. */
    public static GostR341001ParamSet tryValueOf(ObjectIdentifier identifier) {
        return GostR3410ECParamSet.find(values(), identifier);
    }
}
