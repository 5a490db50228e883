package ru.meldator.pkcs11.provider.signature;

import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11PublicKey;

/**
 * One way of signing on the token: initialized with a key, fed the data, then finished once.
 */
interface SignatureOperation {

    /**
     * One of the two inits comes first, then updates, then exactly one sign or verify.
     */
    void initSign(PKCS11PrivateKey key);

    void initVerify(PKCS11PublicKey key);

    void update(byte[] data, int offset, int len);

    byte[] sign();

    boolean verify(byte[] signatureBytes);
}
