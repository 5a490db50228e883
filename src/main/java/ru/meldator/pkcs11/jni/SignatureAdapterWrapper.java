/*
 * Wraps a SignatureAdapter so that every sign and verify call is timed with currentTimeMillis, and
 * the elapsed milliseconds are passed to Profiler under the matching MethodCall constant. Results
 * come back unchanged. No state is kept between calls, so the init, update and final ordering is
 * left to the caller and the native side. A call that throws skips its addTime, so only completed
 * calls are counted.
 */
package ru.meldator.pkcs11.jni;

import static java.lang.System.currentTimeMillis;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class SignatureAdapterWrapper {

    /**
     * A single delegate is created with the wrapper, and the wrapper keeps no operation state of
     * its own.
     */
    private SignatureAdapter signatureAdapter = new SignatureAdapter();

    public void signInit(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer mechanismBufferPointer,
            long privateKeyHandle) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        signatureAdapter.signInit(cryptokiHandle, sessionHandle, mechanismBufferPointer, privateKeyHandle);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.SIGN_INIT, endTime - startTime);
    }

    public int sign(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer dataBufferPointer, int dataBufferSize,
            ByteBuffer signatureBufferPointer, int signatureMaxBufferSize) {
        long startTime = currentTimeMillis();
        // Both sizes are forwarded as given, and the int result from the delegate is returned
        // after the timing is recorded.
        int result = signatureAdapter.sign(cryptokiHandle, sessionHandle, dataBufferPointer, dataBufferSize,
                signatureBufferPointer, signatureMaxBufferSize);
        long endTime = currentTimeMillis();
        // Elapsed time is endTime minus startTime in milliseconds; for example, 1500 and 1512 give
        // 12 ms under SIGN.
        Profiler.addTime(Profiler.MethodCall.SIGN, endTime - startTime);
        return result;
    }

    public int signUpdate(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer dataBufferPointer,
            int dataBufferSize) {
        long startTime = currentTimeMillis();
        // signUpdate and signFinal are timed under separate keys. A multi-part signature therefore
        // spreads its cost over SIGN_INIT, one SIGN_UPDATE per chunk, and SIGN_FINAL.
        int result = signatureAdapter.signUpdate(cryptokiHandle, sessionHandle, dataBufferPointer, dataBufferSize);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.SIGN_UPDATE, endTime - startTime);
        return result;
    }

    public int signFinal(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer signatureBufferPointer,
            int signatureMaxBufferSize) {
        long startTime = currentTimeMillis();
        int result = signatureAdapter.signFinal(cryptokiHandle, sessionHandle, signatureBufferPointer,
                signatureMaxBufferSize);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.SIGN_FINAL, endTime - startTime);
        return result;
    }

    public void verifyInit(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer mechanismBufferPointer,
            long publicKeyHandle) throws PKCS11Exception {
        long startTime = currentTimeMillis();
        signatureAdapter.verifyInit(cryptokiHandle, sessionHandle, mechanismBufferPointer, publicKeyHandle);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.VERIFY_INIT, endTime - startTime);
    }

    public boolean verify(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer dataBufferPointer,
            int dataBufferSize, ByteBuffer signatureBufferPointer, int signatureBufferSize) {
        long startTime = currentTimeMillis();
        // The boolean from the delegate is returned as is, and the time is recorded whether it is
        // true or false.
        boolean result = signatureAdapter.verify(cryptokiHandle, sessionHandle, dataBufferPointer, dataBufferSize,
                signatureBufferPointer, signatureBufferSize);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.VERIFY, endTime - startTime);
        return result;
    }

    public void verifyUpdate(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer dataBufferPointer,
            int dataBufferSize) {
        long startTime = currentTimeMillis();
        // verifyUpdate returns nothing, unlike signUpdate, so only the time is recorded here.
        signatureAdapter.verifyUpdate(cryptokiHandle, sessionHandle, dataBufferPointer, dataBufferSize);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.VERIFY_UPDATE, endTime - startTime);
    }

    public boolean verifyFinal(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer signatureBufferPointer,
            int signatureBufferSize) {
        long startTime = currentTimeMillis();
        // Multi-part verification adds up across VERIFY_INIT, VERIFY_UPDATE and VERIFY_FINAL, just
        // as signing does.
        boolean result = signatureAdapter.verifyFinal(cryptokiHandle, sessionHandle, signatureBufferPointer,
                signatureBufferSize);
        long endTime = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.VERIFY_FINAL, endTime - startTime);
        return result;
    }
}
