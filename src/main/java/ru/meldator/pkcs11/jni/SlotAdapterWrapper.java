/*
 * Wraps a SlotAdapter so that slot queries are timed with currentTimeMillis and reported to
 * Profiler in milliseconds under per-call MethodCall constants. Arguments and results are passed
 * straight through. A call that throws PKCS11Exception records no time.
 */
package ru.meldator.pkcs11.jni;

import static java.lang.System.currentTimeMillis;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class SlotAdapterWrapper {

    /**
     * Each wrapper holds one delegate and no other state.
     */
    private SlotAdapter slotAdapter = new SlotAdapter();

    public int getSlotCount(ByteBuffer cryptokiHandle, boolean tokenPresent) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        int result = slotAdapter.getSlotCount(cryptokiHandle, tokenPresent);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.GET_SLOT_COUNT, endTime - startTime);
        return result;
    }

    /**
     * slotCount and the buffer go to the delegate unchecked. Keeping them consistent with
     * getSlotCount and the same tokenPresent value is up to the caller.
     */
    public void loadSlotIds(ByteBuffer cryptokiHandle, ByteBuffer slotIdsBufferPointer, int slotCount, boolean tokenPresent) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        slotAdapter.loadSlotIds(cryptokiHandle, slotIdsBufferPointer, slotCount, tokenPresent);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.LOAD_SLOT_IDS, endTime - startTime);
    }

    public void loadSlotInfo(ByteBuffer cryptokiHandle, long slotId, ByteBuffer slotInfoBufferPointer) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        slotAdapter.loadSlotInfo(cryptokiHandle, slotId, slotInfoBufferPointer);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.LOAD_SLOT_INFO, endTime - startTime);
    }

    /**
     * mechanismType is forwarded as a long without validation, and the timing goes under
     * LOAD_MECHANISM_INFO, separate from LOAD_SLOT_INFO.
     */
    public void loadMechanismInfo(ByteBuffer cryptokiHandle, long slotId, long mechanismType, ByteBuffer mechanismInfoBufferPointer) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        slotAdapter.loadMechanismInfo(cryptokiHandle, slotId, mechanismType, mechanismInfoBufferPointer);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.LOAD_MECHANISM_INFO, endTime - startTime);
    }
}
