/*
 * Signs or verifies data on the token through SignatureAdapterWrapper, either in one call or in
 * several parts. Each public constructor picks a mode: SIGN for a private key, VERIFY for a public
 * key, or either by flag for a secret key. The private constructor starts the matching native
 * operation right away, so the mode is fixed for the object's life. sign and verify handle whole
 * messages at once, while update streams data in 1024-byte chunks through a reused direct buffer.
 * The two doFinal overloads finish once, after which update and doFinal throw
 * IllegalStateException.
 */
package ru.meldator.pkcs11.api.algorithms;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.Key;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.PrivateKey;
import ru.meldator.pkcs11.api.objects.PublicKey;
import ru.meldator.pkcs11.api.objects.SecretKey;
import ru.meldator.pkcs11.exception.ObjectHandleInvalidException;
import ru.meldator.pkcs11.exception.OperationNotInitializedException;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.jni.SignatureAdapterWrapper;

@ExcludeObfuscation
public class TokenSignature {
    /**
     * Size of the chunk buffer and of every output or signature buffer, so signatures longer than
     * 1024 bytes do not fit.
     */
    private static final int BUFFER_SIZE = 1024;
    private final SignatureAdapterWrapper adapter;
    private final ByteBuffer cryptokiHandle;
    private final long sessionHandle;
    private final SignatureMode mode;
    private ByteBuffer nioBuffer;
    private boolean finalCalled;

    public TokenSignature(ByteBuffer cryptokiHandle, long sessionHandle, Mechanism mechanism,
                          PrivateKey privateKey) throws PKCS11Exception {
        this(SignatureMode.SIGN, cryptokiHandle, sessionHandle, mechanism, privateKey);
    }

    public TokenSignature(ByteBuffer cryptokiHandle, long sessionHandle, Mechanism mechanism,
                          PublicKey publicKey) throws PKCS11Exception {
        this(SignatureMode.VERIFY, cryptokiHandle, sessionHandle, mechanism, publicKey);
    }

    public TokenSignature(boolean isSign, ByteBuffer cryptokiHandle, long sessionHandle,
                          Mechanism mechanism, SecretKey secretKey) throws PKCS11Exception {
        this(isSign ? SignatureMode.SIGN : SignatureMode.VERIFY, cryptokiHandle, sessionHandle, mechanism, secretKey);
    }

    private TokenSignature(SignatureMode mode, ByteBuffer cryptokiHandle, long sessionHandle, Mechanism mechanism,
                           Key key) throws PKCS11Exception {
        this.cryptokiHandle = cryptokiHandle;
        this.sessionHandle = sessionHandle;
        this.adapter = new SignatureAdapterWrapper();
        this.nioBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        NativeBuffer buffer = mechanism.getBuffer();
        try {
            if (mode == SignatureMode.SIGN) {
                adapter.signInit(cryptokiHandle, sessionHandle, buffer.getBuffer(), key.getObjectHandle());
            } else {
                adapter.verifyInit(cryptokiHandle, sessionHandle, buffer.getBuffer(), key.getObjectHandle());
            }
            // Assigned only after the native init returns; if that call throws, the constructor
            // fails and no object is created.
            this.mode = mode;
        } finally {
            buffer.free();
        }
    }

    public byte[] sign(byte[] data, int offset, int len) {
        if (mode == null) {
            throw new OperationNotInitializedException("Call init(Mechanism, PrivateKey) first");
        }
        if (mode != SignatureMode.SIGN) {
            throw new ObjectHandleInvalidException("Algorithm initialized using public key, not private key");
        }
        // A direct buffer exactly len bytes long holds the whole message for the single-part call.
        ByteBuffer buffer = ByteBuffer.allocateDirect(len);
        try {
            buffer.put(data, offset, len);
            ByteBuffer outputBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            try {
                int signatureLength = adapter.sign(cryptokiHandle, sessionHandle, buffer, len,
                        outputBuffer, outputBuffer.capacity());
                byte[] signature = new byte[signatureLength];
                for (int i = 0; i < signatureLength; i++) {
                    // outputBuffer's position is still 0, so the signature is read from its start.
                    signature[i] = outputBuffer.get();
                }
                return signature;
            } finally {
                // clear() only resets position and limit; the direct buffers are left to the
                // garbage collector.
                outputBuffer.clear();
            }
        } finally {
            buffer.clear();
        }
    }

    public boolean verify(byte[] data, int dataOffset, int dataLen, byte[] signature, int offset, int length) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(dataLen);
        try {
            buffer.put(data, dataOffset, dataLen);
            ByteBuffer outputBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            try {
                // Copying more than 1024 signature bytes makes put throw BufferOverflowException
                // before any native call.
                outputBuffer.put(signature, offset, length);
                return adapter.verify(cryptokiHandle, sessionHandle, buffer, dataLen, outputBuffer, length);
            } finally {
                outputBuffer.clear();
            }
        } finally {
            buffer.clear();
        }
    }

    public void update(byte[] buffer, int offset, int length) {
        if (finalCalled) {
            throw new IllegalStateException("doFinal() method was called");
        }
        // Ceiling division: 2500 bytes become chunks of 1024, 1024 and 452; zero length sends
        // nothing.
        int blockCount = (length + BUFFER_SIZE - 1) / BUFFER_SIZE;
        for (int block = 0; block < blockCount; block++) {
            int min = Math.min(BUFFER_SIZE, length);
            nioBuffer.rewind();
            for (int i = 0; i < min; i++) {
                nioBuffer.put(buffer[offset]);
                offset++;
            }
            // The mode chosen at construction decides whether chunks feed the signing or the
            // verifying operation.
            if (this.mode == SignatureMode.SIGN) {
                adapter.signUpdate(cryptokiHandle, sessionHandle, nioBuffer, min);
            } else {
                adapter.verifyUpdate(cryptokiHandle, sessionHandle, nioBuffer, min);
            }
            length -= BUFFER_SIZE;
        }
    }

    public byte[] doFinal() throws PKCS11Exception {
        if (finalCalled) {
            throw new IllegalStateException("doFinal() method was already called");
        }
        // Set before the native call, so even a failed finish blocks further updates and another
        // doFinal.
        finalCalled = true;
        nioBuffer.clear();
        ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        try {
            // The native call returns the signature length, which sizes the result array.
            byte[] signature = new byte[adapter.signFinal(cryptokiHandle, sessionHandle, buffer,
                    buffer.capacity())];
            // Reads exactly the signature's length from position 0 of the output buffer.
            buffer.get(signature);
            return signature;
        } finally {
            buffer.clear();
        }
    }

    public boolean doFinal(byte[] signature, int offset, int length) throws PKCS11Exception {
        if (finalCalled) {
            throw new IllegalStateException("doFinal() method was already called");
        }
        finalCalled = true;
        nioBuffer.clear();
        ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        // The copy happens before the try, so a signature that overflows the 1024-byte buffer
        // throws without reaching the native call, with finalCalled already set.
        buffer.put(signature, offset, length);
        try {
            return adapter.verifyFinal(cryptokiHandle, sessionHandle, buffer, length);
        } finally {
            buffer.clear();
        }
    }

    enum SignatureMode {SIGN, VERIFY}
}
