/* Stand-in for the maker's crypto library: a GOST R 34.12-2015 parameter set and an IV (null for ECB). */
package ru.meldator.crypto.gost3412;

import java.security.spec.AlgorithmParameterSpec;

public class Gost3412CipherParameterSpec implements AlgorithmParameterSpec {

    private final Gost3412ParamSet paramSet;
    private final byte[] iv;

    public Gost3412CipherParameterSpec(Gost3412ParamSet paramSet, byte[] iv) {
        this.paramSet = paramSet;
        this.iv = iv == null ? null : iv.clone();
    }

    public Gost3412ParamSet getParamSet() {
        return paramSet;
    }

    public byte[] getIV() {
        return iv == null ? null : iv.clone();
    }
}
