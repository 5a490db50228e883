/*
 * Wraps each ObjectAdapter native call with wall-clock timing, reports the elapsed milliseconds to
 * Profiler under the matching MethodCall, and returns the native result unchanged.
 */
package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Обертка для объектов из хранилища токена, позволившая внедрить профилирование
 * не затрагивая нативную часть
 */
@ExcludeObfuscation
public class ObjectAdapterWrapper {
    /**
     * Each wrapper owns its own ObjectAdapter, and the native methods of that adapter do the
     * actual work.
     */
    private ObjectAdapter objectAdapter = new ObjectAdapter();
    
    /**
     * Every method follows this pattern. Time is recorded only when the native call returns
     * normally, so a thrown exception records neither time nor a call. With millisecond
     * resolution, a call shorter than a millisecond usually adds 0 ms but still counts as one call
     * while profiling is enabled.
     */
    public long createObject(final ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer templateBuffer, int attributeCount) {
        final long start = System.currentTimeMillis();
        final long result = objectAdapter.createObject(cryptokiHandle, sessionHandle, templateBuffer, attributeCount);
        final long stop = System.currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.CREATE_OBJECT, stop - start);
        return result;
    }

    public long copyObject(final ByteBuffer cryptokiHandle, long sessionHandle, long objectHandle, ByteBuffer templateBuffer, int attributeCount) {
        final long start = System.currentTimeMillis();
        final long result = objectAdapter.copyObject(cryptokiHandle, sessionHandle, objectHandle, templateBuffer, attributeCount);
        final long stop = System.currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.COPY_OBJECT, stop - start);
        return result;
    }

    public void destroyObject(final ByteBuffer cryptokiHandle, long sessionHandle, long objectHandle) {
        final long start = System.currentTimeMillis();
        objectAdapter.destroyObject(cryptokiHandle, sessionHandle, objectHandle);
        final long stop = System.currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.DESTROY_OBJECT, stop - start);
    }

    public void findObjectsInit(final ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer templateBuffer, int attributeCount) {
        final long start = System.currentTimeMillis();
        objectAdapter.findObjectsInit(cryptokiHandle, sessionHandle, templateBuffer, attributeCount);
        final long stop = System.currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.FIND_OBJECTS_INIT, stop - start);
    }

    /**
     * A search loop that calls this until the native side signals that no objects remain records
     * one FIND_OBJECT call for each iteration, including the last.
     */
    public long findObject(final ByteBuffer cryptokiHandle, long sessionHandle) {
        final long start = System.currentTimeMillis();
        final long result = objectAdapter.findObject(cryptokiHandle, sessionHandle);
        final long stop = System.currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.FIND_OBJECT, stop - start);
        return result;
    }

    public void findObjectsFinal(final ByteBuffer cryptokiHandle, long sessionHandle) {
        final long start = System.currentTimeMillis();
        objectAdapter.findObjectsFinal(cryptokiHandle, sessionHandle);
        final long stop = System.currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.FIND_OBJECTS_FINAL, stop - start);
    }
}
