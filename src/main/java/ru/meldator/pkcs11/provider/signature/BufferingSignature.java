/*
 * Accumulates all signed or verified data in a fixed 1024-byte array, then hands it to the key's
 * token signature in one single-part call. initSign or initVerify must run first so that sign or
 * verify finds its key, and update only appends bytes.
 */
package ru.meldator.pkcs11.provider.signature;

import java.nio.BufferOverflowException;

import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11PublicKey;

/**
 * Класс, представляющий подпись с предварительным заполнением буфера
 * данных.
 *
 */
final class BufferingSignature implements SignatureOperation {

    private Mechanism mechanism;
    private byte[] buffer;
    private int length;
    private PKCS11PrivateKey privateKey;
    private PKCS11PublicKey publicKey;

    BufferingSignature(final Mechanism mechanism) {
        this.mechanism = mechanism;
        this.buffer = new byte[1024];
        this.length = 0;
    }

    @Override
    public final void initSign(final PKCS11PrivateKey key) {
        this.privateKey = key;
    }

    @Override
    public final void initVerify(final PKCS11PublicKey key) {
        this.publicKey = key;
    }

    @Override
    public final void update(final byte[] data, final int offset, final int len) {
        // The chunk is rejected before anything is copied, so a failed call leaves earlier data
        // intact: with 1000 bytes held, a 30-byte update gives 1030 > 1024 and throws.
        if (len + length > buffer.length) {
            throw new BufferOverflowException();
        }

        System.arraycopy(data, offset, buffer, length, len);
        length += len;
    }

    @Override
    public final byte[] sign() {
        // A fresh mechanism is built from the stored type alone on each call.
        return privateKey.getSignature(new Mechanism(mechanism.getType()))
                         .sign(buffer, 0, length);
    }

    @Override
    public final boolean verify(final byte[] signatureBytes) {
        return publicKey.getSignature(new Mechanism(mechanism.getType()))
                        .verify(this.buffer, 0, this.length, signatureBytes, 0, signatureBytes.length);
    }
}
