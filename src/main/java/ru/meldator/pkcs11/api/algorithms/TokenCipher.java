/*
 * Runs a token's multi-part encryption or decryption through a CipherAdapter on one session.
 * initEncrypt or initDecrypt must come first. They start the native operation with the mechanism
 * and key, record the direction, and on first use allocate two direct buffers that later calls
 * reuse. update copies caller data in chunks of up to 1024 bytes, hands each chunk to the adapter
 * and copies the produced bytes into the caller's array. doFinal collects the remaining output and
 * resets both buffers.
 */
package ru.meldator.pkcs11.api.algorithms;

import java.nio.ByteBuffer;

import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.SecretKey;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.jni.CipherAdapter;

public final class TokenCipher {
    /**
     * Chunk size for update; the output buffer holds this plus 32 bytes, matching the min + 32
     * capacity passed for each chunk.
     */
    private static final int BUFFER_LEN = 1024;
    private ByteBuffer cryptokiHandle;
    private long sessionHandle;
    private Mechanism mechanism;
    private CipherAdapter adapter;
    private int mode;
    private boolean finalCalled;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;

    public TokenCipher(ByteBuffer cryptokiHandle, long sessionHandle, Mechanism mechanism) throws PKCS11Exception {
        this.cryptokiHandle = cryptokiHandle;
        this.sessionHandle = sessionHandle;
        this.mechanism = mechanism;
        this.adapter = new CipherAdapter();
    }

    public final void initEncrypt(SecretKey key) {
        init(Direction.ENCRYPT, key);
    }

    public final void initDecrypt(SecretKey key) {
        init(Direction.DECRYPT, key);
    }

    public final int update(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        int out = 0;
        // Ceiling division: length 2500 gives 3 chunks of 1024, 1024 and 452 bytes; length 0 gives
        // no chunk and a result of 0.
        int blockCount = (length + BUFFER_LEN - 1) / BUFFER_LEN;
        for (int block = 0; block < blockCount; block++) {
            int min = Math.min(BUFFER_LEN, length);
            // Rewinding sets the position to 0, so each chunk is written from the start of the
            // reused buffer.
            inputBuffer.rewind();
            for (int i = 0; i < min; i++) {
                inputBuffer.put(input[offset]);
                offset++;
            }
            int encLength;
            if (mode == Direction.ENCRYPT) {
                encLength = adapter.encryptUpdate(cryptokiHandle, sessionHandle, inputBuffer, min, outputBuffer, min + 32);
            } else {
                encLength = adapter.decryptUpdate(cryptokiHandle, sessionHandle, inputBuffer, min, outputBuffer, min + 32);
            }
            // Produced bytes are read back from position 0; the caller's array needs room from
            // outputOffset for the sum of all encLength values.
            outputBuffer.rewind();
            for (int i = 0; i < encLength; i++) {
                output[outputOffset] = outputBuffer.get();
                outputOffset++;
            }
            // May go negative after the last chunk, which does no harm because the loop count was
            // fixed up front.
            length -= BUFFER_LEN;
            out += encLength;
        }
        return out;
    }


    public final byte[] doFinal() {
        int written;
        if (mode == Direction.ENCRYPT) {
            written = adapter.encryptFinal(cryptokiHandle, sessionHandle, outputBuffer);
        } else {
            written = adapter.decryptFinal(cryptokiHandle, sessionHandle, outputBuffer);
        }
        byte[] out = new byte[written];
        outputBuffer.rewind();
        for (int i = 0; i < written; i++) {
            out[i] = outputBuffer.get();
        }
        inputBuffer.clear();
        outputBuffer.clear();
        return out;
    }

    private void init(int mode, SecretKey key) {
        if (inputBuffer == null) {
            inputBuffer = ByteBuffer.allocateDirect(BUFFER_LEN);
        }
        if (outputBuffer == null) {
            outputBuffer = ByteBuffer.allocateDirect(BUFFER_LEN + 32);
        }
        NativeBuffer buffer = mechanism.getBuffer();
        try {
            if (mode == Direction.ENCRYPT) {
                adapter.encryptInit(cryptokiHandle, sessionHandle, buffer.getBuffer(), key.getObjectHandle());
            } else {
                adapter.decryptInit(cryptokiHandle, sessionHandle, buffer.getBuffer(), key.getObjectHandle());
            }
            // Set only after the native init returns, so a failed init keeps the previous
            // direction.
            this.mode = mode;
        } finally {
            buffer.free();
        }
        finalCalled = false;
    }

    static final class Direction {
        public static final int ENCRYPT = 1;
        public static final int DECRYPT = 2;

        private static final int[] VALUES = {Direction.ENCRYPT, Direction.DECRYPT};
    }
}
