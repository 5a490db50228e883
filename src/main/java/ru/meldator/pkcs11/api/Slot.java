/*
 * Represents one PKCS#11 slot of a PKCS11Module and reads its CK_SLOT_INFO through the slot
 * adapter when constructed and again on each token-presence check. It also supplies the slot's
 * token and queries mechanism info for that slot. Any native read that finds the library not
 * initialized makes the owning module reinitialize, then retries once.
 */
package ru.meldator.pkcs11.api;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.objects.MechanismInfo;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.exception.CryptokiNotInitializedException;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.jni.SlotAdapterWrapper;

@ExcludeObfuscation
public final class Slot {
    
    /**
     * Bits 0, 1 and 2 of the CK_SLOT_INFO flags, as defined by PKCS#11.
     */
    private static final int CKF_TOKEN_PRESENT = 1;
    private static final int CKF_REMOVABLE_DEVICE = 1 << 1;
    private static final int CKF_HW_SLOT = 1 << 2;
    
    private final SlotAdapterWrapper adapter;
    private final ByteBuffer cryptokiHandle;
    private final long id;
    
    private String description;
    private String manufacturerID;
    private int flags;
    private Version hardwareVersion;
    private Version firmwareVersion;

    private PKCS11Module module;
    private Token token;
    
    /**
     * Slot info is loaded immediately, so the getters below return values even before any other
     * call.
     */
    Slot(PKCS11Module module, SlotAdapterWrapper adapter, ByteBuffer cryptokiHandle, long id) throws PKCS11Exception {
        this.module = module;
        this.adapter = adapter;
        this.cryptokiHandle = cryptokiHandle;
        this.id = id;
        loadSlotInfo();
    }

    
    public final long getId() {
        return id;
    }
    
    public final String getDescription() {
        return description;
    }
    
    public final String getManufacturerID() {
        return manufacturerID;
    }
    
    /**
     * Reloads the slot info on every call, so token insertion or removal is seen; the other flag
     * getters use whatever that last load found.
     */
    public final boolean isTokenPresent() throws PKCS11Exception {
        loadSlotInfo();
        if ((flags & CKF_TOKEN_PRESENT) != 0) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public final boolean isRemovableDevice() {
        if ((flags & CKF_REMOVABLE_DEVICE) != 0) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public final boolean isHardwareSlot() {
        if ((flags & CKF_HW_SLOT) != 0) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public final Version getHardwareVersion() {
        return hardwareVersion;
    }
    
    public final Version getFirmwareVersion() {
        return firmwareVersion;
    }
    
    public final Token getToken() throws PKCS11Exception {
        // A new Token is built on every call; when it equals the cached one, the cached instance
        // is kept and returned, otherwise it replaces the cache.
        Token currentToken = new Token(this, cryptokiHandle, id);
        if (!currentToken.equals(token)) {
            token = currentToken;
        }
        
        return token;
    }
    
    public final MechanismInfo getMechanismInfo(MechanismType mechanismType) throws PKCS11Exception {
        NativeBuffer buffer = NativeBuffer.create(CkDataType.CK_MECHANISM_INFO);
        try {
            adapter.loadMechanismInfo(cryptokiHandle, id, mechanismType.getCkmValue(), buffer.getBuffer());

            // CK_MECHANISM_INFO is read in struct order: minimum key size, maximum key size, then
            // flags.
            long minKeySize = buffer.readValue(CkDataType.CK_ULONG);
            long maxKeySize = buffer.readValue(CkDataType.CK_ULONG);
            long flags = buffer.readValue(CkDataType.CK_FLAGS);

            return new MechanismInfo(minKeySize, maxKeySize, flags);
        } finally {
            buffer.free();
        }
    }
    
    final void close() {
        //вряд ли стоит закрывать дескриптор слота и он должен быть закрыт при закрытии модуля
    }

    private void loadSlotInfo() throws PKCS11Exception {
        try {
            loadSlotInfoInternal();
        }
        catch (CryptokiNotInitializedException e) {
            // The module reinitializes the library; a second not-initialized failure propagates to
            // the caller.
            module.reinitialize();
            loadSlotInfoInternal();
        }
    }

    private void loadSlotInfoInternal() {
        NativeBuffer slotInfo = NativeBuffer.create(CkDataType.CK_SLOT_INFO);
        try {
            adapter.loadSlotInfo(cryptokiHandle, id, slotInfo.getBuffer());
            
            // Fields follow the CK_SLOT_INFO layout: a 64-character description, a 32-character
            // manufacturer ID, flags, hardware version, then firmware version.
            description = slotInfo.readString(CkDataType.CK_UTF8CHAR, 64);
            manufacturerID = slotInfo.readString(CkDataType.CK_UTF8CHAR, 32);
            flags = (int)slotInfo.readValue(CkDataType.CK_FLAGS);
            hardwareVersion = slotInfo.readVersion();
            firmwareVersion = slotInfo.readVersion();
        }
        finally {
            // The native buffer is released even if the read fails.
            slotInfo.free();
        }
    }

}
