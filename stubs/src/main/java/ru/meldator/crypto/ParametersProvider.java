/*
 * Stand-in for the maker's JCA provider, reduced to what this provider asks the installed
 * providers for: the AlgorithmParameters "GOST28147-89" and "GOST3412-2015", which hold a
 * Gost28147CipherParameterSpec or a Gost3412CipherParameterSpec. Their DER form is a SEQUENCE
 * of the IV (OCTET STRING) and the parameter set's OID, as GOST28147-89-Parameters of RFC 4357.
 */
package ru.meldator.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3412.Gost3412CipherParameterSpec;
import ru.meldator.crypto.gost3412.Gost3412ParamSet;

public final class ParametersProvider extends Provider {

    public ParametersProvider() {
        super("JCryptoParameters", 1.0, "GOST cipher parameters (stand-in)");
        put("AlgorithmParameters.GOST28147-89", Gost28147.class.getName());
        put("AlgorithmParameters.GOST3412-2015", Gost3412.class.getName());
    }

    abstract static class CipherParameters extends AlgorithmParametersSpi {

        private final Class<? extends AlgorithmParameterSpec> specClass;
        private AlgorithmParameterSpec spec;

        CipherParameters(Class<? extends AlgorithmParameterSpec> specClass) {
            this.specClass = specClass;
        }

        abstract AlgorithmParameterSpec toSpec(ViPNetParamSet paramSet, byte[] iv);

        abstract ViPNetParamSet paramSet(AlgorithmParameterSpec spec);

        abstract byte[] iv(AlgorithmParameterSpec spec);

        abstract ViPNetParamSet[] paramSets();

        @Override
        protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
            if (!specClass.isInstance(paramSpec)) {
                throw new InvalidParameterSpecException("Expected " + specClass.getName());
            }
            spec = paramSpec;
        }

        @Override
        protected void engineInit(byte[] params) throws IOException {
            ASN1Sequence sequence = ASN1Sequence.getInstance(params);
            byte[] iv = ASN1OctetString.getInstance(sequence.getObjectAt(0)).getOctets();
            String oid = ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(1)).getId();
            for (ViPNetParamSet paramSet : paramSets()) {
                if (paramSet.getIdentifier().toString().equals(oid)) {
                    spec = toSpec(paramSet, iv.length == 0 ? null : iv);
                    return;
                }
            }
            throw new IOException("Unknown parameter set " + oid);
        }

        @Override
        protected void engineInit(byte[] params, String format) throws IOException {
            engineInit(params);
        }

        @Override
        protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
            if (!paramSpec.isAssignableFrom(specClass)) {
                throw new InvalidParameterSpecException("Only " + specClass.getName() + " is available");
            }
            return paramSpec.cast(spec);
        }

        @Override
        protected byte[] engineGetEncoded() throws IOException {
            byte[] iv = iv(spec);
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(new DEROctetString(iv == null ? new byte[0] : iv));
            vector.add(new ASN1ObjectIdentifier(paramSet(spec).getIdentifier().toString()));
            return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
        }

        @Override
        protected byte[] engineGetEncoded(String format) throws IOException {
            return engineGetEncoded();
        }

        @Override
        protected String engineToString() {
            return specClass.getSimpleName() + "(" + paramSet(spec) + ")";
        }
    }

    public static final class Gost28147 extends CipherParameters {

        public Gost28147() {
            super(Gost28147CipherParameterSpec.class);
        }

        @Override
        AlgorithmParameterSpec toSpec(ViPNetParamSet paramSet, byte[] iv) {
            return new Gost28147CipherParameterSpec((Gost28147ParamSet) paramSet, iv);
        }

        @Override
        ViPNetParamSet paramSet(AlgorithmParameterSpec spec) {
            return ((Gost28147CipherParameterSpec) spec).getParamSet();
        }

        @Override
        byte[] iv(AlgorithmParameterSpec spec) {
            return ((Gost28147CipherParameterSpec) spec).getIV();
        }

        @Override
        ViPNetParamSet[] paramSets() {
            return Gost28147ParamSet.values();
        }
    }

    public static final class Gost3412 extends CipherParameters {

        public Gost3412() {
            super(Gost3412CipherParameterSpec.class);
        }

        @Override
        AlgorithmParameterSpec toSpec(ViPNetParamSet paramSet, byte[] iv) {
            return new Gost3412CipherParameterSpec((Gost3412ParamSet) paramSet, iv);
        }

        @Override
        ViPNetParamSet paramSet(AlgorithmParameterSpec spec) {
            return ((Gost3412CipherParameterSpec) spec).getParamSet();
        }

        @Override
        byte[] iv(AlgorithmParameterSpec spec) {
            return ((Gost3412CipherParameterSpec) spec).getIV();
        }

        @Override
        ViPNetParamSet[] paramSets() {
            return Gost3412ParamSet.values();
        }
    }
}
