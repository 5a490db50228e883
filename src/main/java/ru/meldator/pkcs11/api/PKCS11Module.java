/*
 * Loads one or more native module files and exposes the PKCS#11 library among them as slots,
 * tokens and library information. The constructor loads every file into its own handle buffer,
 * keeps the one the native side reports as the cryptoki library, then reads the library
 * information. Slots are loaded lazily and cached until reinitialize clears them. Each native
 * query that reports the library as not initialized is retried once after reinitialize. close
 * unloads every loaded handle and must be the last call, since every other operation passes the
 * cryptoki handle to the native side.
 */
package ru.meldator.pkcs11.api;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.CryptokiAlreadyInitializedException;
import ru.meldator.pkcs11.exception.CryptokiNotInitializedException;
import ru.meldator.pkcs11.exception.InvalidModuleException;
import ru.meldator.pkcs11.exception.NoEventException;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.jni.JNILog;
import ru.meldator.pkcs11.jni.ModuleAdapterWrapper;
import ru.meldator.pkcs11.jni.SlotAdapterWrapper;
import ru.meldator.pkcs11.jni.TokenAdapterWrapper;

@ExcludeObfuscation
public final class PKCS11Module {
    
    /**
     * Flag for waitForSlotEvent that asks for a non-blocking check; waitForSlotEvent passes 0
     * instead, which blocks until an event arrives.
     */
    private static final int CKF_DONT_BLOCK = 1;
    private final ModuleAdapterWrapper adapter = new ModuleAdapterWrapper();
    /** Логический указатель на открываемый криптомодуль */
    private ByteBuffer cryptokiHandle;
    /** Логические указатели на загруженные модули */
    private ByteBuffer[] handles;
    /** Описание открываемого криптомодуля */
    private Version cryptokiVersion;
    /**
     * Filled from the CK_INFO structure by loadModuleInfo, together with the two fields below.
     */
    private String manufacturerID;
    private Version libraryVersion;
    private String libraryDescription;

    /** Описание физических устройств */
    private Slot[] slots;
    /** Признак проинициализированности модуля используемой криптобиблиотеки */
    private boolean needFinalize;
    
    /**
     * 
     * @param moduleFiles - файл cryptoki или файл cryptoki + vendor-specific файлы
     */
    public PKCS11Module(String[] moduleFiles) throws PKCS11Exception {

        // One slot per module file, so close can unload exactly the files that were loaded;
        // entries left null by a failure are skipped there.
        handles = new ByteBuffer[moduleFiles.length];
        try {
            createModule(moduleFiles);
        } catch (RuntimeException e) {
            // The files loaded before the failure are unloaded again.
            close();
            throw e;
        }
        
        // If the library reports that it is not initialized, it is initialized once and the query
        // is repeated; a second failure propagates to the caller.
        try {
            loadModuleInfo();
        } 
        catch (CryptokiNotInitializedException e) {
            reinitialize();
            loadModuleInfo();
        }
    }

    private void createModule(String[] moduleFiles) {
        //get actual size
        int bufferSize = adapter.getModuleDescriptorSize();
        JNILog.log("PKCS11Module.bufferSize=" + bufferSize);
        // Filled by the native loader with three base sizes, which are read back in order only
        // when the handle turns out to be the cryptoki library.
        ByteBuffer buffer = ByteBuffer.allocateDirect(3);
        try {
            for (int i=0; i<moduleFiles.length; i++) {
                String moduleName = moduleFiles[i];
                JNILog.log("PKCS11Module.moduleName=" + moduleName);
                // Each file gets its own direct buffer, which the native side fills and which
                // later identifies that module in every call.
                ByteBuffer handle = ByteBuffer.allocateDirect(bufferSize);
                JNILog.log("PKCS11Module.fileNameBuffer is ready. Loading native module...");
                byte bytes[];
                try {
                    // The name is passed to the native side as raw UTF-8 bytes together with their
                    // count, since the direct buffer carries no terminator.
                    bytes = moduleName.getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    throw new InvalidModuleException("Cannot convert module name to UTF-8 string");
                }
                ByteBuffer fileNameBuffer = ByteBuffer.allocateDirect(bytes.length);
                try {
                    fileNameBuffer.put(bytes);
                    JNILog.log("PKCS11Module. Calling native method: loadNativeModule()");
                    adapter.loadNativeModule(moduleName, fileNameBuffer, bytes.length, handle, buffer);
                    // Stored before the cryptoki check, so that if the check throws, close in the
                    // constructor still unloads this module.
                    handles[i] = handle;
                    JNILog.log("PKCS11Module.Native module loaded");
                    JNILog.log("PKCS11Module.is cryptoki handle?");
                    try {
                        // If more than one file reports itself as the cryptoki library, the last
                        // one in the array becomes cryptokiHandle.
                        if (adapter.isCryptokiHandle(handles[i])) {
                            cryptokiHandle = handles[i];
                            // The native call may have moved the buffer position, so it is rewound
                            // before the three sizes are read from its start.
                            buffer.rewind();
                            CkDataType.overrideBaseSizes(buffer.get(), buffer.get(), buffer.get());
                        }
                    }
                    catch (Throwable e) {
                        JNILog.log("PKCS11Module. unable to check cryptoki module:" + e.toString());
                        throw new InvalidModuleException(e);
                    }
                } finally {
                    fileNameBuffer.clear();
                }
                
            }
        } finally {
            buffer.clear();
        }

        // Every file loaded, but none was the cryptoki library, so the module cannot work; the
        // constructor then unloads them all.
        if (cryptokiHandle == null) {
            throw new InvalidModuleException("There is no cryptoki library among module files");
        }
    }
    
    /**
     * <p>
     * <b>Вызов данного метода означает необходимость финализации модуля.</b>
     * </p>
     * 
     */
    public final void reinitialize() {
        // An already-initialized library is not an error here; the cached state is reset either
        // way.
        try {
            adapter.reinitialize(cryptokiHandle);
        }
        catch (CryptokiAlreadyInitializedException e) {
            // уже проинициализирован
        }

        // Cached slots are dropped so the next getSlots reads them again from the reinitialized
        // library.
        slots = null;
        // Makes close ask the native side to finalize the library when unloading.
        needFinalize = true;
    }
    
    public final Version getCryptokiVersion() {
        return cryptokiVersion;
    }
    
    public final String getManufacturerID() {
        return manufacturerID;
    }
    
    public final Version getLibraryVersion() {
        return libraryVersion;
    }
    
    public final String getLibraryDescription() {
        return libraryDescription;
    }
    
    public final Slot[] getActiveSlots() throws PKCS11Exception {
        // The slot list may be cached, but isTokenPresent reads the slot info again, so presence
        // reflects the current state.
        Slot[] deviceSlots = getSlots();
       
        List<Slot> activeSlots = new ArrayList<Slot>();
        for (Slot slot : deviceSlots) {
            if (slot.isTokenPresent()) {
                activeSlots.add(slot);
            }
        }
        
        return activeSlots.toArray(new Slot[activeSlots.size()]);
    }
    
    public final Slot[] getSlots() {
        // Loaded on first use and after reinitialize; an uninitialized library gets one
        // reinitialize and retry.
        if (slots == null) {
            try {
                loadSlotInfo();
            }
            catch (CryptokiNotInitializedException e) {
                reinitialize();
                loadSlotInfo();
            }
        }
        
        return slots;
    }

    public final Slot waitForSlotEvent() throws PKCS11Exception {
        long slotID;
        try {
            // A flag of 0 blocks until some slot changes; NoEventException means no event was
            // delivered and is returned as null.
            slotID = adapter.waitForSlotEvent(cryptokiHandle, 0);
        }
        catch (NoEventException e) {
            return null;
        }
        
        // The event's slot ID is matched against the cached slot list; an ID not in that list also
        // yields null.
        for (Slot slot : getSlots()) {
            if (slot.getId() == slotID) {
                return slot;
            }
        }
        
        return null;
    }
    
    public final void cancelSlotEventWaiting() throws PKCS11Exception{
        // A non-blocking wait, used to end a blocking waitForSlotEvent in another thread; having no
        // event pending is not an error here.
        try {
            adapter.waitForSlotEvent(cryptokiHandle, CKF_DONT_BLOCK);
        }
        catch (NoEventException e) {
            // nothing was pending
        }
    }
    
    public final void createToken(long slotID, String label, char[] soPIN) {
        TokenAdapterWrapper tokenAdapter = new TokenAdapterWrapper();
        NativeBuffer ckLabel = NativeBuffer.create(CkDataType.CK_UTF8CHAR, 32);
        // A null or empty SO PIN is replaced by a fixed default, which is then used for the SO
        // login and also becomes the user PIN below.
        char[] adminPin = (soPIN == null || soPIN.length < 1) ? "11111111".toCharArray() :  soPIN;
        NativeBuffer ckSOPin = NativeBuffer.create(CkDataType.CK_UTF8CHAR, adminPin.length);

        // PKCS#11 token labels are exactly 32 characters padded with blanks: "Test" becomes "Test"
        // followed by 28 spaces, and a 40-character label keeps its first 32.
        if(label.length() > 32)
            label = label.substring(0, 32);
        else
        	label = String.format("%-32s", label);
        char[] labelChars = label.toCharArray();
        try
        {
            ckLabel.writeChars(CkDataType.CK_UTF8CHAR, labelChars);
            // The label length passed to the native call is the buffer position after writing,
            // i.e. the number of bytes actually written.
            tokenAdapter.createToken(cryptokiHandle, slotID, ckLabel.getBuffer(), ckLabel.position());
            ckSOPin.writeChars(CkDataType.CK_UTF8CHAR, adminPin);
        }
        finally
        {
            ckLabel.free();
            ckSOPin.free();
        }

        // The SO session is opened on the new token, in the slot with slotID.
        Slot slot = null;
        for (Slot candidate : getSlots()) {
            if (candidate.getId() == slotID) {
                slot = candidate;
            }
        }
        NativeSession soSession = slot.getToken().openTokenSession(true);
        try
        {
            // After logging in as SO, the SO PIN is set to the same value and initPIN gives the
            // user the same PIN, so both PINs match after creation.
            soSession.loginAsAdministrator(adminPin);
            soSession.setPIN(adminPin, adminPin);
            soSession.initPIN(adminPin);
        }
        finally
        {
            // Runs even if a PIN step fails, so the SO session is never left open.
            soSession.logout();
            soSession.close();
        }
    }
    
    public final void removeToken(long slotID) {
        TokenAdapterWrapper tokenAdapter = new TokenAdapterWrapper();
        tokenAdapter.removeToken(cryptokiHandle, slotID);
    }
    
    public synchronized final void close() throws PKCS11Exception {
        if (slots != null) {
            for (Slot slot : slots) {
                slot.close();
            }
        }
        if (handles!=null) {
            for (int i=0; i<handles.length; i++) {
                if (handles[i]!=null) {
                    // needFinalize is true only after reinitialize has run, and tells the native
                    // side whether to finalize the library while unloading.
                    adapter.unloadNativeModule(handles[i], needFinalize);
                    handles[i].clear();
                    // Entries and the array are cleared, so a second close skips the unloading.
                    handles[i] = null;
                }
            }
            handles = null;
        }
        cryptokiHandle = null;
    }
    
    public synchronized final void setPath(String path) {
        adapter.setPath(path);
    }
    
    private void loadModuleInfo() throws PKCS11Exception {
        // The CK_INFO fields are read in their struct order: cryptoki version, manufacturer ID (32
        // chars), flags, description (32 chars), library version.
        NativeBuffer info = NativeBuffer.create(CkDataType.CK_INFO);
        
        try {
            adapter.loadModuleInfo(cryptokiHandle, info.getBuffer());
            
            cryptokiVersion = info.readVersion();
            manufacturerID = info.readString(CkDataType.CK_UTF8CHAR, 32);
            // Flags are read only to advance the buffer position to the description.
            info.readValue(CkDataType.CK_FLAGS);
            libraryDescription = info.readString(CkDataType.CK_UTF8CHAR, 32);
            libraryVersion = info.readVersion();
        }
        finally {
            info.free();
        }
    }
    
    private void loadSlotInfo() throws PKCS11Exception {
        SlotAdapterWrapper slotAdapter = new SlotAdapterWrapper();
        // The count is read first to size the ID buffer; the same false flag is passed to both
        // calls so the count and the list match.
        int deviceCount = slotAdapter.getSlotCount(cryptokiHandle, false);
        
        NativeBuffer devices = NativeBuffer.create(CkDataType.CK_SLOT_ID, deviceCount);
        try {
            slotAdapter.loadSlotIds(cryptokiHandle, devices.getBuffer(), deviceCount, false);
            
            Slot[] result = new Slot[deviceCount];
            for (int i = 0; i < deviceCount; i++) {
                // Slot IDs are unsigned in PKCS#11, so they are read as unsigned values into the
                // long.
                long deviceID = devices.readUnsignedValue(CkDataType.CK_SLOT_ID);
                // Each Slot reads its own slot info from the library as it is constructed.
                result[i] = new Slot(this, slotAdapter, cryptokiHandle, deviceID);
            }
            slots = result;
        }
        finally {
            devices.free();
        }
    }
}
