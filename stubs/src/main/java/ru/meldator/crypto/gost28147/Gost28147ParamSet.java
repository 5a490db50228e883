/* Stand-in for the maker's crypto library: the GOST 28147-89 S-box parameter sets (RFC 4357, TC26 Z). */
package ru.meldator.crypto.gost28147;

import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

public enum Gost28147ParamSet implements ViPNetParamSet {
    CryptoPro_A(GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet),
    CryptoPro_B(GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_B_ParamSet),
    CryptoPro_C(GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_C_ParamSet),
    CryptoPro_D(GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_D_ParamSet),
    TC26_Z(TK26ObjectIdentifiers.id_tc26_gost_28147_param_Z);

    private final ObjectIdentifier identifier;

    Gost28147ParamSet(ObjectIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public ObjectIdentifier getIdentifier() {
        return identifier;
    }
}
