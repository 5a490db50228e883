/*
 * Computes a message digest on the token through DigestAdapterWrapper. The constructor starts the
 * digest with the given mechanism, so each instance serves one digest. update feeds data in chunks
 * of up to 16384 bytes through a reused direct buffer. doFinal fetches the result once, and after
 * that both methods throw IllegalStateException.
 */
package ru.meldator.pkcs11.api.algorithms;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.jni.DigestAdapterWrapper;

@ExcludeObfuscation
public final class TokenDigest {
    private static final int BUFFER_SIZE = 1024 * 16;
    private final DigestAdapterWrapper adapter = new DigestAdapterWrapper();
    private final ByteBuffer cryptokiHandle;
    private final long sessionHandle;
    private ByteBuffer nioBuffer;
    private boolean finalCalled;

    public TokenDigest(ByteBuffer cryptokiHandle, long sessionHandle, Mechanism mechanism) throws PKCS11Exception {
        this.cryptokiHandle = cryptokiHandle;
        this.sessionHandle = sessionHandle;
        nioBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        NativeBuffer buffer = mechanism.getBuffer();
        try {
            adapter.digestInit(cryptokiHandle, sessionHandle, buffer.getBuffer());
        } finally {
            buffer.free();
        }
    }

    public final void update(byte[] buffer, int offset, int length) throws PKCS11Exception {
        if (finalCalled) {
            throw new IllegalStateException("doFinal() method was called");
        }
        // Ceiling division: 40000 bytes become chunks of 16384, 16384 and 7232; zero length sends
        // nothing.
        int blockCount = (length + BUFFER_SIZE - 1) / BUFFER_SIZE;
        for (int block = 0; block < blockCount; block++) {
            int min = Math.min(BUFFER_SIZE, length);
            nioBuffer.rewind();
            for (int i = 0; i < min; i++) {
                nioBuffer.put(buffer[offset]);
                offset++;
            }
            adapter.digestUpdate(cryptokiHandle, sessionHandle, nioBuffer, min);
            length -= BUFFER_SIZE;
        }
    }

    public final byte[] doFinal() throws PKCS11Exception {
        if (finalCalled) {
            throw new IllegalStateException("doFinal() method was already called");
        }
        // Set before the native call, so even a failed finish blocks further updates and a second
        // doFinal.
        finalCalled = true;
        nioBuffer.clear();
        // 16384 / 16 gives a 1024-byte output buffer, the most digest bytes this method can
        // receive; a new buffer's position is 0, so the digest is read from its start.
        ByteBuffer outputBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE / 16);
        int digestLength = adapter.digestFinal(cryptokiHandle, sessionHandle, outputBuffer, outputBuffer.capacity());
        byte[] digest = new byte[digestLength];
        for (int i = 0; i < digestLength; i++) {
            digest[i] = outputBuffer.get();
        }
        outputBuffer.clear();
        return digest;
    }

}
