/*
 * Declares native slot queries, which need the JNI library to be linked. getSlotCount yields an
 * int that loadSlotIds takes as slotCount along with the same tokenPresent flag, so the count
 * comes first and sizes the buffer that receives the ids.
 */
package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class SlotAdapter {

    public native int getSlotCount(ByteBuffer cryptokiHandle, boolean tokenPresent) throws PKCS11Exception;

    public native void loadSlotIds(ByteBuffer cryptokiHandle, ByteBuffer slotIdsBufferPointer, int slotCount,
            boolean tokenPresent) throws PKCS11Exception;

    public native void loadSlotInfo(ByteBuffer cryptokiHandle, long slotId, ByteBuffer slotInfoBufferPointer) throws PKCS11Exception;

    public native void loadMechanismInfo(ByteBuffer cryptokiHandle, long slotId, long mechanismType, ByteBuffer mechanismInfoBufferPointer) throws PKCS11Exception;
}
