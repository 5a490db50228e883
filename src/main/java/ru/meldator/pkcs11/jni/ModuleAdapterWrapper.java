/*
 * Wraps a ModuleAdapter and times each of its calls except getNativeAdapter, adding the elapsed
 * milliseconds to Profiler under a key for that call. Arguments and results pass through
 * unchanged. A call that throws skips its timing step, so only completed calls are counted.
 */
package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Wrapper for profilers. Adds to adapters profilers support.
 */
@ExcludeObfuscation
public class ModuleAdapterWrapper {

	private ModuleAdapter moduleAdapter;

	public ModuleAdapterWrapper() {
		// The ModuleAdapter constructor picks a NativeAdapter for the detected operating system,
		// so that choice is made here when the wrapper is created.
		this.moduleAdapter = new ModuleAdapter();
	}

	public void reinitialize(ByteBuffer moduleDescriptor) {
		long start = System.currentTimeMillis();
		moduleAdapter.reinitialize(moduleDescriptor);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.REINITIALIZE, finish - start);
	}

	/**
	 * The value is the native memory address the adapter reports for the buffer, returned after
	 * the lookup time has been recorded.
	 */
	public long getByteBufferAddress(ByteBuffer buffer) {
		long start = System.currentTimeMillis();
		long address = moduleAdapter.getByteBufferAddress(buffer);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.GET_BYTE_BUFFER_ADDRESS, finish - start);
		return address;
	}

	/**
	 * This is the only untimed method here; it returns the NativeAdapter chosen when the
	 * ModuleAdapter was built.
	 */
	public NativeAdapter getNativeAdapter() {
		return moduleAdapter.getNativeAdapter();
	}

	public int getModuleDescriptorSize() {
		long start = System.currentTimeMillis();
		int size = moduleAdapter.getModuleDescriptorSize();
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.GET_MODULE_DESCRIPTOR_SIZE, finish - start);
		return size;
	}

	/**
	 * moduleBuffer and moduleBufferSize fill the adapter's path and pathLength parameters, which
	 * that adapter documents as the buffer holding the module's file name and its size;
	 * typeSizesBuffer is passed through as well.
	 */
	public void loadNativeModule(String moduleName,
	                             ByteBuffer moduleBuffer,
	                             int moduleBufferSize,
	                             ByteBuffer moduleDescriptor,
	                             ByteBuffer typeSizesBuffer) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		// The module bytes and their size travel separately in moduleBuffer.
		moduleAdapter.loadNativeModule(moduleName, moduleBuffer, moduleBufferSize, moduleDescriptor, typeSizesBuffer);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.LOAD_NATIVE_MODULE, finish - start);
	}

	/**
	 * full is handed on as given; the adapter documents it as whether the module is finalized on
	 * unload.
	 */
	public void unloadNativeModule(ByteBuffer moduleDescriptor, boolean full) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		moduleAdapter.unloadNativeModule(moduleDescriptor, full);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.UNLOAD_NATIVE_MODULE, finish - start);
	}

	/**
	 * moduleBuffer and ckInfoBuffer fill the adapter's moduleDescriptor and ckInfo parameters in
	 * that order.
	 */
	public void loadModuleInfo(ByteBuffer moduleBuffer, ByteBuffer ckInfoBuffer) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		moduleAdapter.loadModuleInfo(moduleBuffer, ckInfoBuffer);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.LOAD_MODULE_INFO, finish - start);
	}

	public boolean isCryptokiHandle(ByteBuffer moduleDescriptor) {
		long start = System.currentTimeMillis();
		boolean result = moduleAdapter.isCryptokiHandle(moduleDescriptor);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.IS_CRYPTOKI_HANDLE, finish - start);
		return result;
	}

	/**
	 * When the native call waits for an event, the waiting time is included in the recorded
	 * duration, so this key can show long times.
	 */
	public long waitForSlotEvent(ByteBuffer handle, int blocking) throws PKCS11Exception {
		long start = System.currentTimeMillis();
		long event = moduleAdapter.waitForSlotEvent(handle, blocking);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.WAIT_FOR_SLOT_EVENT, finish - start);
		return event;
	}

	/**
	 * The path is passed through unchanged, and the call is timed like the others.
	 */
	public void setPath(String path) {
		long start = System.currentTimeMillis();
		moduleAdapter.setPath(path);
		long finish = System.currentTimeMillis();
		Profiler.addTime(Profiler.MethodCall.SET_PATH, finish - start);
	}
}
