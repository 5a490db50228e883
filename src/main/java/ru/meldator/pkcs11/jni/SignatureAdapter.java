/*
 * Declares the signing and verification calls as native methods, so their bodies come from a JNI
 * library that must be linked before first use, or the JVM throws UnsatisfiedLinkError. As in
 * PKCS#11, an init call starts an operation. The operation then runs either as one sign or verify
 * call, or as update calls closed by a final call. Each call takes the library handle, a session
 * handle, and ByteBuffer arguments paired with int sizes.
 */
package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class SignatureAdapter {

    public native void signInit(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer mechanismBufferPointer,
            long privateKeyHandle) throws PKCS11Exception;

    /**
     * Output buffers come with a maximum size, while signatures to be verified come with their
     * actual size.
     */
    public native int sign(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer dataBufferPointer,
            int dataBufferSize, ByteBuffer signatureBufferPointer, int signatureMaxBufferSize);

    public native int signUpdate(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer dataBufferPointer,
            int dataBufferSize);

    public native int signFinal(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer signatureBufferPointer,
            int signatureMaxBufferSize);

    public native void verifyInit(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer mechanismBufferPointer,
            long publicKeyHandle) throws PKCS11Exception;

    public native boolean verify(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer dataBufferPointer,
            int dataBufferSize, ByteBuffer signatureBufferPointer, int signatureBufferSize);

    public native void verifyUpdate(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer dataBufferPointer,
            int dataBufferSize);

    public native boolean verifyFinal(ByteBuffer cryptokiHandle, long sessionHandle,
            ByteBuffer signatureBufferPointer, int signatureBufferSize);
}
