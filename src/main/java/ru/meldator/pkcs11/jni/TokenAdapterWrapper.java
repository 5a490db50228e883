/*
 * Wraps a TokenAdapter so that each token call is timed with currentTimeMillis, and the elapsed
 * milliseconds go to Profiler under that call's MethodCall constant. Arguments and results pass
 * through unchanged, and the wrapper keeps no state beyond its delegate. When the delegate throws,
 * addTime is skipped, so failed calls add no time.
 */
package ru.meldator.pkcs11.jni;

import static java.lang.System.currentTimeMillis;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class TokenAdapterWrapper {

    private TokenAdapter tokenAdapter = new TokenAdapter();

    public void loadTokenInfo(ByteBuffer cryptokiHandle, long slotId, ByteBuffer tokenInfoBufferPointer) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        tokenAdapter.loadTokenInfo(cryptokiHandle, slotId, tokenInfoBufferPointer);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.LOAD_TOKEN_INFO, endTime - startTime);
    }

    public int getMechanismCount(ByteBuffer cryptokiHandle, long slotId) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        // The count is returned as is. A caller that passes it to loadMechanismTypes produces two
        // separate Profiler entries, GET_MECHANISM_COUNT and LOAD_MECHANISM_TYPES.
        int result = tokenAdapter.getMechanismCount(cryptokiHandle, slotId);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.GET_MECHANISM_COUNT, endTime - startTime);
        return result;
    }

    public void loadMechanismTypes(ByteBuffer cryptokiHandle, long slotId, int mechCount, ByteBuffer mechTypesBufferPointer) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        // mechCount is not compared with the buffer's capacity here.
        tokenAdapter.loadMechanismTypes(cryptokiHandle, slotId, mechCount, mechTypesBufferPointer);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.LOAD_MECHANISM_TYPES, endTime - startTime);
    }

    public void initToken(ByteBuffer cryptokiHandle, long slotId, ByteBuffer pinPointer, int pinSize, ByteBuffer labelPointer) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        // pinSize is forwarded unchanged alongside the PIN buffer, while the label buffer travels
        // without a size.
        tokenAdapter.initToken(cryptokiHandle, slotId, pinPointer, pinSize, labelPointer);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.INIT_TOKEN, endTime - startTime);
    }

    public void closeAllSessions(ByteBuffer cryptokiHandle, long slotId) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        // closeAllSessions acts on a slot id, not a session handle. It is timed under
        // CLOSE_ALL_SESSIONS rather than the session wrapper's CLOSE_SESSION.
        tokenAdapter.closeAllSessions(cryptokiHandle, slotId);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.CLOSE_ALL_SESSIONS, endTime - startTime);
    }

    public void createToken(ByteBuffer cryptokiHandle, long slotId, ByteBuffer tokenBufferPointer, int tokenBufferSize) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        // tokenBufferSize is forwarded without being checked against the buffer.
        tokenAdapter.createToken(cryptokiHandle, slotId, tokenBufferPointer, tokenBufferSize);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.CREATE_TOKEN, endTime - startTime);
    }

    public void removeToken(ByteBuffer cryptokiHandle, long slotId) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        tokenAdapter.removeToken(cryptokiHandle, slotId);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.REMOVE_TOKEN, endTime - startTime);
    }
}
