/*
 * Prefers multi-part signing on the token and falls back to buffering when the token refuses it.
 * Each init fetches a signature for the key. update streams into it until it throws
 * FunctionNotSupportedException, and from then on that chunk and all later ones go to an in-memory
 * buffer. sign and verify then take the single-part path over the buffer, or finish the stream if
 * no fallback happened.
 */
package ru.meldator.pkcs11.provider.signature;

import java.io.ByteArrayOutputStream;

import ru.meldator.pkcs11.api.algorithms.TokenSignature;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.FunctionNotSupportedException;
import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11PublicKey;

/**
 * Класс, представляющий подпись с внутренней буфферизацией.
 *
 */
final class FallbackSignature implements SignatureOperation {

    private Mechanism mechanism;
    private TokenSignature signature;
    private ByteArrayOutputStream buffer;

    FallbackSignature(final Mechanism mechanism) {
        this.mechanism = mechanism;
    }

    @Override
    public final void initSign(final PKCS11PrivateKey key) {
        signature = key.getSignature(new Mechanism(mechanism.getType()));
    }

    @Override
    public final void initVerify(final PKCS11PublicKey key) {
        signature = key.getSignature(new Mechanism(mechanism.getType()));
    }

    @Override
    public final void update(final byte[] data, final int offset, final int len) {
        // Once the fallback is taken it stays on, so later chunks never reach the token's
        // streaming update.
        if (buffer != null) {
            buffer.write(data, offset, len);
            return;
        }

        try {
            signature.update(data, offset, len);
        } catch (FunctionNotSupportedException ex) {
            // The refused chunk is written here too, so it is not lost.
            buffer = new ByteArrayOutputStream();
            buffer.write(data, offset, len);
        }
    }

    @Override
    public final byte[] sign() {
        if (buffer != null) {
            final byte[] data = buffer.toByteArray();
            return signature.sign(data, 0, data.length);
        }

        // This is also reached when update was never called, finishing a stream that received no
        // data.
        return signature.doFinal();
    }

    @Override
    public final boolean verify(final byte[] signatureBytes) {
        // Verification mirrors sign: single-part verify over the buffered bytes when the fallback
        // was taken, streaming finish otherwise.
        if (buffer != null) {
            final byte[] data = buffer.toByteArray();
            return signature.verify(data, 0, data.length,
                                    signatureBytes, 0, signatureBytes.length);
        }

        return signature.doFinal(signatureBytes, 0, signatureBytes.length);
    }

}
