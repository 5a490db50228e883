/*
 * Times every key-generation call on a privately owned KeyManagerAdapter and adds the elapsed
 * milliseconds to Profiler under a key for each call. Arguments pass through in the adapter's own
 * order, and results come back through the handle buffers rather than as return values. If the
 * adapter call throws, its timing is not recorded.
 */
package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class KeyManagerAdapterWrapper {

	/**
	 * Built once in the constructor and not reassigned, so each wrapper has one adapter for its
	 * whole life.
	 */
	private KeyManagerAdapter keyManagerAdapter;

	public KeyManagerAdapterWrapper() {
		this.keyManagerAdapter = new KeyManagerAdapter();
	}

	public void generateKey(ByteBuffer moduleDescriptor,
	                        long sessionHandle,
	                        ByteBuffer mechanismHandle,
	                        ByteBuffer template,
	                        int templateLength,
	                        ByteBuffer newKeyHandle) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		// The new key's handle is written into newKeyHandle by the adapter, so the caller reads it
		// from that buffer after this returns.
		keyManagerAdapter.generateKey(moduleDescriptor, sessionHandle, mechanismHandle, template, templateLength, newKeyHandle);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.GENERATE_KEY, finish - start);
	}

	public void generateKeyPair(ByteBuffer moduleDescriptor,
	                            long sessionHandle,
	                            ByteBuffer mechanismHandle,
	                            ByteBuffer publicKeyTemplate,
	                            int publicKeyTemplateLen,
	                            ByteBuffer privateKeyTemplate,
	                            int privateKeyTemplateLen,
	                            ByteBuffer keyPairHandles) {
		long start = System.currentTimeMillis();
		// The public template and its length come before the private ones, in the adapter's
		// parameter order; swapping the pairs would still compile because the types match, so the
		// order must be kept by hand.
		keyManagerAdapter.generateKeyPair(moduleDescriptor, sessionHandle, mechanismHandle, publicKeyTemplate,
				publicKeyTemplateLen, privateKeyTemplate, privateKeyTemplateLen, keyPairHandles);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.GENERATE_KEY_PAIR, finish - start);
	}

	public void deriveKey(ByteBuffer moduleDescriptor,
	                      long sessionHandle,
	                      ByteBuffer mechanismHandle,
	                      long baseKeyHandle,
	                      ByteBuffer template,
	                      int templateLength,
	                      ByteBuffer newKeyHandle) {
		long start = System.currentTimeMillis();
		// baseKeyHandle is a plain handle value, while mechanismHandle and template are buffers;
		// the derived key's handle comes back in newKeyHandle.
		keyManagerAdapter.deriveKey(moduleDescriptor, sessionHandle, mechanismHandle, baseKeyHandle, template, templateLength, newKeyHandle);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.DERIVE_KEY, finish - start);
	}
}
