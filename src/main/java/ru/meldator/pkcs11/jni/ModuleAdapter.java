package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Adapter for native calls of modules.
 */
@ExcludeObfuscation
public class ModuleAdapter {

	private NativeAdapter nativeAdapter;

	public ModuleAdapter() throws PKCS11Exception {
		// Resolved once per adapter for the detected OS; a failure here makes the constructor
		// throw PKCS11Exception.
		this.nativeAdapter = NativeAdapter.getInstance(OperatingSystem.detect());
	}

	/**
	 * Reinitialize this module adapter with specified native module structure.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 */
	public native void reinitialize(ByteBuffer moduleDescriptor);

	/**
	 * Returns native memory address of a direct byte buffer.
	 *
	 * @param buffer direct byte buffer
	 */
	public native long getByteBufferAddress(ByteBuffer buffer);

	/**
	 * Returns native adapter for module adapter.
	 *
	 * @return native adapter
	 */
	public NativeAdapter getNativeAdapter() {
		// Returns the same instance chosen at construction; it is never replaced.
		return nativeAdapter;
	}

	/**
	 * Returns size of native CK_FUNCTION_LIST structure in bytes.
	 *
	 * @return size of native CK_FUNCTION_LIST structure in bytes.
	 */
	public native int getModuleDescriptorSize();

	/**
	 * Allocates module buffer and loads module info to it.
	 *
	 * @param moduleName file name of the module
	 * @param path buffer with the file name of the native PKCS11 module
	 * @param pathLength size of the file name buffer
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 */
	public native void loadNativeModule(String moduleName,
	                                    ByteBuffer path,
	                                    int pathLength,
	                                    ByteBuffer moduleDescriptor,
	                                    ByteBuffer typeSizesBuffer) throws PKCS11Exception;

	/**
	 * Unloads native module.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param full whether the module is finalized on unload
	 */
	public native void unloadNativeModule(ByteBuffer moduleDescriptor, boolean full) throws PKCS11Exception;

	/**
	 * Loads module info from native module buffer to specific structs.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param ckInfo buffer for info
	 */
	public native void loadModuleInfo(ByteBuffer moduleDescriptor, ByteBuffer ckInfo) throws PKCS11Exception;

	/**
	 * Checks if the buffer is a cryptoki handle.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 */
	public native boolean isCryptokiHandle(ByteBuffer moduleDescriptor);

	/**
	 * blocking is an int flag passed through to native code; the returned long is the event result
	 * from the module.
	 */
	public native long waitForSlotEvent(ByteBuffer handle, int blocking) throws PKCS11Exception;

	/**
	 * Declares no checked exception, so a bad path surfaces only when the module is loaded.
	 */
	public native void setPath(String path);
}
