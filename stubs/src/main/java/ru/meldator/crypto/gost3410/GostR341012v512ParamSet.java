/* Stand-in for the maker's crypto library: the curves of GOST R 34.10-2012 with 512-bit keys (TC26). */
package ru.meldator.crypto.gost3410;

import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

public enum GostR341012v512ParamSet implements GostR3410ECParamSet {
    TC26_A(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetA),
    TC26_B(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetB),
    TC26_C(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetC);

    private final ObjectIdentifier identifier;

    GostR341012v512ParamSet(ObjectIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public ObjectIdentifier getIdentifier() {
        return identifier;
    }

    /** The set with this identifier, or null when there is none. */
    public static GostR341012v512ParamSet tryValueOf(ObjectIdentifier identifier) {
        return GostR3410ECParamSet.find(values(), identifier);
    }
}
