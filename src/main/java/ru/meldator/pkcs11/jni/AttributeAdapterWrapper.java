/*
 * Times each attribute call on a privately owned AttributeAdapter and records the elapsed
 * wall-clock milliseconds in Profiler under a separate key for each call. Every method passes its
 * arguments through unchanged and adds no checks of its own. If the native call throws, the lines
 * after it do not run, so a failed call leaves no Profiler entry.
 */
package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Wrapper for profilers. Adds to adapters profilers support.
 */
@ExcludeObfuscation
public class AttributeAdapterWrapper {

	/**
	 * Set once in the constructor and never reassigned in this class, so each wrapper drives its
	 * own adapter instance.
	 */
	private AttributeAdapter attributeAdapter;

	public AttributeAdapterWrapper() {
		this.attributeAdapter = new AttributeAdapter();
	}

	public void loadAttributesSizes(ByteBuffer moduleDescriptor,
	                                long sessionHandle,
	                                long objectHandle,
	                                ByteBuffer template,
	                                int template_length) throws PKCS11Exception {
		// Times come from currentTimeMillis, so a call shorter than the clock's tick can be
		// recorded as 0; a start of 1000 and a finish of 1003 add 3.
		long start = System.currentTimeMillis();
		attributeAdapter.loadAttributesSizes(moduleDescriptor, sessionHandle, objectHandle, template, template_length);
		long finish = System.currentTimeMillis();
		// The key names the call, so sizes, loads and saves each build up their own total in
		// Profiler.
		Profiler.addTime(Profiler.MethodCall.LOAD_ATTRIBUTES_SIZES, finish - start);
	}

	public void loadAttributes(ByteBuffer moduleDescriptor,
	                           long sessionHandle,
	                           long objectHandle,
	                           ByteBuffer template,
	                           int template_length) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		attributeAdapter.loadAttributes(moduleDescriptor, sessionHandle, objectHandle, template, template_length);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.LOAD_ATTRIBUTES, finish - start);
	}

	public void saveAttributes(ByteBuffer moduleDescriptor,
	                           long sessionHandle,
	                           long objectHandle,
	                           ByteBuffer template,
	                           int template_length) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		attributeAdapter.saveAttributes(moduleDescriptor, sessionHandle, objectHandle, template, template_length);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.SAVE_ATTRIBUTES, finish - start);
	}
}
