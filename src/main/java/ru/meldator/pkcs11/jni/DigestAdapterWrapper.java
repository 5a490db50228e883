/*
 * Wraps a privately owned DigestAdapter and times each of its three calls, adding the elapsed
 * milliseconds to Profiler under a key for that call. The wrapper keeps no state between init,
 * update and final, so the order of those calls is left to the caller and the native layer. A call
 * that throws skips its Profiler step and is not counted.
 */
package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Wrapper for profilers. Adds to adapters profilers support.
 */
@ExcludeObfuscation
public class DigestAdapterWrapper {

	/**
	 * Created in the constructor and never reassigned here, so every call goes through the same
	 * adapter.
	 */
	private DigestAdapter digestAdapter;

	public DigestAdapterWrapper() {
		this.digestAdapter = new DigestAdapter();
	}

	public void digestInit(ByteBuffer moduleDescriptor,
	                       long sessionHandle,
	                       ByteBuffer mechanismHandle) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		digestAdapter.digestInit(moduleDescriptor, sessionHandle, mechanismHandle);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.DIGEST_INIT, finish - start);
	}

	public void digestUpdate(ByteBuffer moduleDescriptor,
	                         long sessionHandle,
	                         ByteBuffer buffer,
	                         int length) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		digestAdapter.digestUpdate(moduleDescriptor, sessionHandle, buffer, length);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.DIGEST_UPDATE, finish - start);
	}

	public int digestFinal(ByteBuffer moduleDescriptor,
	                       long sessionHandle,
	                       ByteBuffer buffer,
	                       int limit) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		// The length is held in res until the time is recorded, then returned unchanged; the
		// result itself is written into buffer by the native call.
		int res = digestAdapter.digestFinal(moduleDescriptor, sessionHandle, buffer, limit);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.DIGEST_FINAL, finish - start);
		return res;
	}
}
