/*
 * Stand-in for the maker's crypto library: a raw GOST R 34.10 key with its curve and digest
 * parameter sets; the key bytes are the token's CKA_VALUE form (little-endian).
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.KeySpec;

import ru.meldator.oid.ObjectIdentifier;

public class GostR3410EncodedKeySpec implements KeySpec {

    private final ObjectIdentifier identifier;
    private final ObjectIdentifier digestParamSet;
    private final byte[] key;
    private final boolean isPublic;

    public GostR3410EncodedKeySpec(ObjectIdentifier identifier, ObjectIdentifier digestParamSet, byte[] key, boolean isPublic) {
        this.identifier = identifier;
        this.digestParamSet = digestParamSet;
        this.key = key.clone();
        this.isPublic = isPublic;
    }

    public ObjectIdentifier getIdentifier() {
        return identifier;
    }

    public ObjectIdentifier getDigestParamSet() {
        return digestParamSet;
    }

    public byte[] getKey() {
        return key.clone();
    }

    public boolean isPublic() {
        return isPublic;
    }
}
