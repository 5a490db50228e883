/*
 * Declares native token operations, which need the JNI library to be linked. getMechanismCount
 * returns an int that loadMechanismTypes accepts as mechCount, so the two calls pair as count then
 * fill. initToken takes a PIN buffer with its size and a label buffer without one. Only
 * createToken and removeToken declare no PKCS11Exception.
 */
package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class TokenAdapter {

    public native void loadTokenInfo(ByteBuffer cryptokiHandle, long slotId, ByteBuffer tokenInfoBufferPointer) throws PKCS11Exception;

    public native int getMechanismCount(ByteBuffer cryptokiHandle, long slotId) throws PKCS11Exception;

    public native void loadMechanismTypes(ByteBuffer cryptokiHandle, long slotId, int mechCount, ByteBuffer mechTypesBufferPointer) throws PKCS11Exception;

    public native void initToken(ByteBuffer cryptokiHandle, long slotId, ByteBuffer pinPointer, int pinSize, ByteBuffer labelPointer) throws PKCS11Exception;

    public native void closeAllSessions(ByteBuffer cryptokiHandle, long slotId) throws PKCS11Exception;

    public native void createToken(ByteBuffer cryptokiHandle, long slotId, ByteBuffer tokenBufferPointer, int tokenBufferSize);

    public native void removeToken(ByteBuffer cryptokiHandle, long slotId);
}
