/* Stand-in for the maker's crypto library: a GOST 28147-89 parameter set and an IV (null for ECB). */
package ru.meldator.crypto.gost28147;

import java.security.spec.AlgorithmParameterSpec;

public class Gost28147CipherParameterSpec implements AlgorithmParameterSpec {

    private final Gost28147ParamSet paramSet;
    private final byte[] iv;

    public Gost28147CipherParameterSpec(Gost28147ParamSet paramSet, byte[] iv) {
        this.paramSet = paramSet;
        this.iv = iv == null ? null : iv.clone();
    }

    public Gost28147ParamSet getParamSet() {
        return paramSet;
    }

    public byte[] getIV() {
        return iv == null ? null : iv.clone();
    }
}
