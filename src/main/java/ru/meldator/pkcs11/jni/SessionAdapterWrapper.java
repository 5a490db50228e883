/*
 * Wraps a SessionAdapter so that each session call is timed. It reads currentTimeMillis before and
 * after delegating, then passes the elapsed milliseconds to Profiler under that call's MethodCall
 * constant. Arguments and return values go through unchanged. When the delegate throws, the
 * exception leaves before addTime runs, so failed calls add no time.
 */
package ru.meldator.pkcs11.jni;

import static java.lang.System.currentTimeMillis;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class SessionAdapterWrapper {

    /**
     * Each wrapper owns its own delegate and no other state, and every handle and buffer arrives
     * as an argument on each call.
     */
    private SessionAdapter sessionAdapter = new SessionAdapter();

    public long openSession(ByteBuffer cryptokiHandle, long slotId, int flags) throws PKCS11Exception {
        long startTimeMs = currentTimeMillis();
        long result = sessionAdapter.openSession(cryptokiHandle, slotId, flags);
        long endTimeMs = currentTimeMillis();
        // Timing has millisecond resolution, so a call that finishes within one clock tick is
        // recorded as 0.
        Profiler.addTime(Profiler.MethodCall.OPEN_SESSION, endTimeMs - startTimeMs);
        return result;
    }

    /**
     * loadSessionInfo declares no PKCS11Exception, unlike the other methods here.
     */
    public void loadSessionInfo(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer sessionInfo) {
        long startTimeMs = currentTimeMillis();
        sessionAdapter.loadSessionInfo(cryptokiHandle, sessionHandle, sessionInfo);
        long endTimeMs = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.LOAD_SESSION_INFO, endTimeMs - startTimeMs);
    }

    /**
     * userPinBufferSize is passed through unchanged and is not checked against the buffer's
     * capacity here.
     */
    public void initWithPIN(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer userPinBuffer, int userPinBufferSize) throws PKCS11Exception {
        long startTimeMs = currentTimeMillis();
        sessionAdapter.initWithPIN(cryptokiHandle, sessionHandle, userPinBuffer, userPinBufferSize);
        long endTimeMs = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.INIT_WITH_PIN, endTimeMs - startTimeMs);
    }

    /**
     * The old and new PIN each come with their own size, and both pairs are forwarded in the order
     * received without any check here.
     */
    public void setPIN(ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer oldPinBuffer, int oldPinBufferSize, ByteBuffer newPinBuffer, int newPinBufferSize) throws PKCS11Exception {
        long startTimeMs = currentTimeMillis();
        sessionAdapter.setPIN(cryptokiHandle, sessionHandle, oldPinBuffer, oldPinBufferSize, newPinBuffer, newPinBufferSize);
        long endTimeMs = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.SET_PIN, endTimeMs - startTimeMs);
    }

    public void login(ByteBuffer cryptokiHandle, long sessionHandle, int userType, ByteBuffer pinPointer, int pinBufferSize) throws PKCS11Exception {
        long startTimeMs = currentTimeMillis();
        // userType is forwarded as a raw int, with no range check on the Java side.
        sessionAdapter.login(cryptokiHandle, sessionHandle, userType, pinPointer, pinBufferSize);
        long endTimeMs = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.LOGIN, endTimeMs - startTimeMs);
    }

    public void logout(ByteBuffer cryptokiHandle, long sessionHandle) throws PKCS11Exception {
        long startTimeMs = currentTimeMillis();
        sessionAdapter.logout(cryptokiHandle, sessionHandle);
        long endTimeMs = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.LOGOUT, endTimeMs - startTimeMs);
    }

    public void closeSession(ByteBuffer cryptokiHandle, long sessionHandle) throws PKCS11Exception {
        long startTimeMs = currentTimeMillis();
        sessionAdapter.closeSession(cryptokiHandle, sessionHandle);
        long endTimeMs = currentTimeMillis();
        Profiler.addTime(Profiler.MethodCall.CLOSE_SESSION, endTimeMs - startTimeMs);
    }
}
