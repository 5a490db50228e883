/* Stand-in for the maker's crypto library: the GOST R 34.12-2015 ciphers as parameter sets. */
package ru.meldator.crypto.gost3412;

import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

public enum Gost3412ParamSet implements ViPNetParamSet {
    MAGMA(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma),
    KUZNYECHIK(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik);

    private final ObjectIdentifier identifier;

    Gost3412ParamSet(ObjectIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public ObjectIdentifier getIdentifier() {
        return identifier;
    }
}
