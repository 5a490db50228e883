/*
 * Accumulates total elapsed time and call counts for each operation in two concurrent maps keyed
 * by MethodCall. Wrappers report through addTime, and readers query through getTime and getCalls.
 * Recording happens only while ENABLED is true, but totals already collected can still be read
 * afterwards.
 */
package ru.meldator.pkcs11.jni;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public class Profiler {
    /**
     * Включает/выключает профилирование
     */
    public static boolean ENABLED = false;

    /**
     * Keys for the timed native operations; a constant that was never reported reads as zero time
     * and zero calls.
     */
    @ExcludeObfuscation
    public enum MethodCall {
        LOAD_ATTRIBUTES_SIZES,
        LOAD_ATTRIBUTES,
        SAVE_ATTRIBUTES,
        DIGEST_INIT,
        DIGEST_UPDATE,
        DIGEST_FINAL,
        GENERATE_KEY,
        GENERATE_KEY_PAIR,
        DERIVE_KEY,

        REINITIALIZE,
        GET_BYTE_BUFFER_ADDRESS,
        GET_MODULE_DESCRIPTOR_SIZE,
        LOAD_NATIVE_MODULE,
        UNLOAD_NATIVE_MODULE,
        LOAD_MODULE_INFO,
        IS_CRYPTOKI_HANDLE,
        WAIT_FOR_SLOT_EVENT,

        CREATE_OBJECT,
        COPY_OBJECT,
        DESTROY_OBJECT,
        FIND_OBJECTS_INIT,
        FIND_OBJECT,
        FIND_OBJECTS_FINAL,

        OPEN_SESSION,
        LOAD_SESSION_INFO,
        INIT_WITH_PIN,
        SET_PIN,
        LOGIN,
        LOGOUT,
        CLOSE_SESSION,

        SIGN_INIT,
        SIGN,
        SIGN_UPDATE,
        SIGN_FINAL,
        VERIFY_INIT,
        VERIFY,
        VERIFY_UPDATE,
        VERIFY_FINAL,

        GET_SLOT_COUNT,
        LOAD_SLOT_IDS,
        LOAD_SLOT_INFO,
        LOAD_MECHANISM_INFO,
        LOAD_TOKEN_INFO,
        GET_MECHANISM_COUNT,
        LOAD_MECHANISM_TYPES,
        INIT_TOKEN,
        CLOSE_ALL_SESSIONS,
        CREATE_TOKEN,
        REMOVE_TOKEN,
        SET_PATH
    }

    /**
     * Counters for each operation are created on the first report for that operation.
     */
    private static final ConcurrentHashMap<MethodCall, AtomicLong> TIMES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<MethodCall, AtomicInteger> CALLS = new ConcurrentHashMap<>();

    /**
     * putIfAbsent installs the fresh counter only when none exists and otherwise returns the
     * existing one, so concurrent first reports share one counter. Time and count are updated
     * separately, so a reader may briefly see a time whose call is not yet counted. For example,
     * reports of 3 and 5 ms for FIND_OBJECT give getTime 8 and getCalls 2.
     */
    public static void addTime(MethodCall key, long delta) {
        if (ENABLED) {
            AtomicLong baseTime = new AtomicLong(0l);
            AtomicLong time = TIMES.putIfAbsent(key, baseTime);
            if (time == null) {
                time = baseTime;
            }
            time.addAndGet(delta);

            AtomicInteger atomicInteger = new AtomicInteger(0);
            AtomicInteger exist = CALLS.putIfAbsent(key, atomicInteger);
            if (exist == null) {
                exist = atomicInteger;
            }
            exist.incrementAndGet();
        }
    }

    /**
     * Returns 0 for an operation that was never reported.
     */
    public static long getTime(MethodCall key) {
        AtomicLong atomicLong = TIMES.get(key);
        if (atomicLong == null) {
            return 0l;
        }
        return atomicLong.get();
    }

    public static int getCalls(MethodCall key) {
        AtomicInteger atomicInteger = CALLS.get(key);
        if (atomicInteger == null) {
            return 0;
        }
        return atomicInteger.get();
    }
}
