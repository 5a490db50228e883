/*
 * Represents one token in a slot, reached through a native adapter that is given the cryptoki
 * handle and slot id on each call. The token-info struct is read into fields by the constructor,
 * and some getters read it again before returning. The mechanism set and per-mechanism info are
 * loaded on first use and then cached. Sessions come from a SessionPool when the
 * jcrypto.pkcs11.poolSize system property is set, otherwise a new native session is opened;
 * temporaryObjects maps object handles to the session that holds them.
 */
package ru.meldator.pkcs11.api;

import static ru.meldator.pkcs11.api.CkDataType.CK_CHAR;
import static ru.meldator.pkcs11.api.CkDataType.CK_FLAGS;
import static ru.meldator.pkcs11.api.CkDataType.CK_MECHANISM_TYPE;
import static ru.meldator.pkcs11.api.CkDataType.CK_TOKEN_INFO;
import static ru.meldator.pkcs11.api.CkDataType.CK_ULONG;
import static ru.meldator.pkcs11.api.CkDataType.CK_UTF8CHAR;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.objects.MechanismInfo;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.exception.SessionHandleInvalidException;
import ru.meldator.pkcs11.jni.TokenAdapterWrapper;

@ExcludeObfuscation
public final class Token {

    /**
     * Bit masks tested against flags, the CK_FLAGS value read by loadTokenInfo.
     */
    private static final int CKF_RNG = 1;
    private static final int CKF_WRITE_PROTECTED = 2;
    private static final int CKF_LOGIN_REQUIRED = 4;
    private static final int CKF_USER_PIN_INITIALIZED = 8;
    private static final int CKF_RESTORE_KEY_NOT_NEEDED = 32;
    private static final int CKF_CLOCK_ON_TOKEN = 64;
    private static final int CKF_PROTECTED_AUTHENTICATION_PATH = 256;
    private static final int CKF_DUAL_CRYPTO_OPERATIONS = 512;
    private static final int CKF_TOKEN_INITIALIZED = 1024;
    private static final int CKF_SECONDARY_AUTHENTICATION = 2048;
    private static final int CKF_USER_PIN_COUNT_LOW = 65536;
    private static final int CKF_USER_PIN_FINAL_TRY = 131072;
    private static final int CKF_USER_PIN_LOCKED = 262144;
    private static final int CKF_USER_PIN_TO_BE_CHANGED = 524288;
    private static final int CKF_SO_PIN_COUNT_LOW = 1048576;
    private static final int CKF_SO_PIN_FINAL_TRY = 2097152;
    private static final int CKF_SO_PIN_LOCKED = 4194304;
    private static final int CKF_SO_PIN_TO_BE_CHANGED = 8388608;


    private final Slot slot;
    private final TokenAdapterWrapper adapter;
    /**
     * The handle and slotId go to every adapter call and to each NativeSession.
     */
    private final ByteBuffer cryptokiHandle;
    private final long slotId;
    private String label;
    private String manufacturerID;
    private String model;
    private String serialNumber;
    private int flags;
    private int maxSessionCount;
    private int maxRwSessionCount;
    private int maxPinLen;
    private int minPinLen;
    private int totalPublicMemory;
    private int totalPrivateMemory;
    private Version hardwareVersion;
    private Version firmwareVersion;
    private int sessionCount;
    private int rwSessionCount;
    private int freePublicMemory;
    private int freePrivateMemory;
    private String utcTime;
    private Set<MechanismType> mechanismTypes;
    private Map<MechanismType, MechanismInfo> mechanismInfoMap;
    /**
     * Null until openSession finds the pool-size property; it is replaced when that property is
     * read again.
     */
    private volatile SessionPool pool;
    private final SessionRegistry temporaryObjects;
    /**
     * The constructor sets logins and ignoreLogout to 0 and false, and openTokenSession passes
     * their current values to each NativeSession.
     */
    private int logins;

    private boolean ignoreLogout;

    Token(Slot slot, ByteBuffer cryptokiHandle, long slotId) throws PKCS11Exception {
        this.slot = slot;
        this.adapter = new TokenAdapterWrapper();
        this.cryptokiHandle = cryptokiHandle;
        this.slotId = slotId;
        temporaryObjects = new SessionRegistry();
        // Token info is read here, so every field is filled before a getter runs; a failing read
        // makes the constructor throw PKCS11Exception.
        loadTokenInfo();
        logins = 0;
        ignoreLogout = false;
    }

    /**
     * The set comes from one native query on first call and is reused after that; supports loads
     * the same set the same way.
     */
    public final Set<MechanismType> getSupportedMechanisms() {
        if (mechanismTypes == null) {
            mechanismTypes = loadMechanismTypes();
        }
        return mechanismTypes;
    }

    /**
     * On first call this loads info for every supported mechanism through slot; an unsupported
     * type is not a key, so get returns null.
     */
    public final MechanismInfo getMechanismInfo(MechanismType mechanismType) {
        if (mechanismInfoMap == null) {
            mechanismInfoMap = loadMechanismInfo(getSupportedMechanisms());
        }
        return mechanismInfoMap.get(mechanismType);
    }

    public final boolean supports(MechanismType mechanismType) {
        if (mechanismTypes == null) {
            mechanismTypes = loadMechanismTypes();
        }
        return mechanismTypes.contains(mechanismType);
    }

    /**
     * Pooled path: a checked-out session is probed with getState; if its handle is invalid the
     * exception is swallowed and control falls through to rebuild the pool or open a native
     * session. readWrite is only passed on in the non-pooled path.
     */
    public final Session openSession(boolean readWrite) throws PKCS11Exception {

        if (pool != null) {
            Session session = pool.checkOut();
            try {
                session.getState();
                return session;
            } catch (SessionHandleInvalidException ignored) {
            }
        }

        String property = System.getProperty("jcrypto.pkcs11.poolSize");

        if (property != null) {
            // A non-numeric property value makes parseInt throw NumberFormatException; for "4" the
            // pool is built with size 4.
            int poolSize = Integer.parseInt(property);
            pool = new SessionPool(this, poolSize);
            return pool.checkOut();
        }

        return openTokenSession(readWrite);
    }

    final NativeSession openTokenSession(boolean readWrite) {
        return new NativeSession(logins, ignoreLogout, cryptokiHandle, slotId, readWrite);
    }

    public final boolean isPresent() throws PKCS11Exception {
        return slot.isTokenPresent();
    }

    /**
     * When a pool exists, only the pool closes its sessions and the adapter is not called.
     */
    public final void closeAllSessions() throws PKCS11Exception {
        if (pool != null) {
            pool.closeAll();
            return;
        }
        adapter.closeAllSessions(cryptokiHandle, slotId);
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Changes only the field, not the token; a null label throws NullPointerException, and the
     * next loadTokenInfo overwrites the value.
     */
    public final void setLabel(String label) {
        this.label = label.trim();
    }

    public final String getManufacturerID() {
        return manufacturerID;
    }

    public final String getModel() {
        return model;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final int getMaxSessionCount() {
        return maxSessionCount;
    }

    /**
     * Returns the count from the last loadTokenInfo without reading it again, unlike
     * getFreePrivateMemory.
     */
    public final int getSessionCount() throws PKCS11Exception {
        return sessionCount;
    }

    public final int getMaxRwSessionCount() {
        return maxRwSessionCount;
    }

    public final int getRwSessionCount() throws PKCS11Exception {
        return rwSessionCount;
    }

    public final int getMaxPinLen() {
        return maxPinLen;
    }

    public final int getMinPinLen() {
        return minPinLen;
    }

    public final int getTotalPublicMemory() {
        return totalPublicMemory;
    }

    public final int getFreePublicMemory() throws PKCS11Exception {
        return freePublicMemory;
    }

    public final int getTotalPrivateMemory() {
        return totalPrivateMemory;
    }

    /**
     * Re-reading token info refreshes every field, including label and flags, before one of them
     * is returned.
     */
    public final int getFreePrivateMemory() throws PKCS11Exception {
        loadTokenInfo();
        return freePrivateMemory;
    }

    public final Version getHardwareVersion() {
        return hardwareVersion;
    }

    public final Version getFirmwareVersion() {
        return firmwareVersion;
    }

    public final String getUtcTime() throws PKCS11Exception {
        loadTokenInfo();
        return utcTime;
    }

    /**
     * Uses flags from the last load; isWriteProtected and the PIN checks below re-read token info
     * first.
     */
    public final boolean hasRandomGenerator() {
        return ((flags & CKF_RNG) != 0);
    }

    public final boolean isWriteProtected() throws PKCS11Exception {
        loadTokenInfo();
        return ((flags & CKF_WRITE_PROTECTED) != 0);
    }

    public final boolean isLoginRequired() throws PKCS11Exception {
        loadTokenInfo();
        return ((flags & CKF_LOGIN_REQUIRED) != 0);
    }

    public final boolean isUserPinInitialized() throws PKCS11Exception {
        loadTokenInfo();
        return ((flags & CKF_USER_PIN_INITIALIZED) != 0);
    }

    public final boolean isRestoreKeyNotNeeded() throws PKCS11Exception {
        loadTokenInfo();
        return ((flags & CKF_RESTORE_KEY_NOT_NEEDED) != 0);
    }

    public final boolean isClockOnToken() {
        return ((flags & CKF_CLOCK_ON_TOKEN) != 0);
    }


    public final boolean isUserPINCountLow() throws PKCS11Exception {
        loadTokenInfo();
        return ((flags & CKF_USER_PIN_COUNT_LOW) != 0);
    }

    public final boolean isUserPINFinalTry() throws PKCS11Exception {
        loadTokenInfo();
        return ((flags & CKF_USER_PIN_FINAL_TRY) != 0);
    }

    public final boolean isUserPINLocked() throws PKCS11Exception {
        loadTokenInfo();
        return ((flags & CKF_USER_PIN_LOCKED) != 0);
    }

    public final boolean isUserPINToBeChanged() throws PKCS11Exception {
        loadTokenInfo();
        return ((flags & CKF_USER_PIN_TO_BE_CHANGED) != 0);
    }

    /**
     * The registry is keyed by object handle, so getObjectSession can later find the session that
     * created the object.
     */
    public final void addSessionObject(Long objectHandle, Session session) {
        temporaryObjects.register(objectHandle, session);
    }

    public final void removeSessionObject(Long objectHandle) {
        temporaryObjects.unregister(objectHandle);
    }

    public final Session getObjectSession(Long objectHandle) {
        return temporaryObjects.find(objectHandle);
    }

    public final void init(char[] pin, String label) throws PKCS11Exception {
        initInternal(pin, label, null);
    }

    public final void init(char[] pin, String label, char[] userPin) throws PKCS11Exception {
        initInternal(pin, label, userPin);
    }

    /**
     * The nested try/finally blocks free nativeLabel and then nativePin on every exit path. The
     * user PIN, when given, is set only after initToken succeeds.
     */
    private void initInternal(char[] pin, String label, char[] userPin) throws PKCS11Exception {

        // The buffer holds pin.length CK_UTF8CHAR units, and pin.length is also the length passed
        // to initToken.
        NativeBuffer nativePin = NativeBuffer.create(CK_UTF8CHAR, pin.length);
        try {

            nativePin.writeChars(CK_UTF8CHAR, pin);
            NativeBuffer nativeLabel = NativeBuffer.create(CK_UTF8CHAR, 32);

            try {

                // The token label is a fixed 32-character field, blank-padded
                if (label.length() > 32) {
                    // Example: a 40-character label keeps its first 32 characters; "Main" is
                    // left-justified and padded with 28 spaces.
                    label = label.substring(0, 32);
                } else if (label.length() < 32) {
                    label = String.format("%-32s", label);
                }

                char[] value = label.toCharArray();

                nativeLabel.writeChars(CK_UTF8CHAR, value);
                adapter.initToken(cryptokiHandle, slotId, nativePin.getBuffer(), pin.length, nativeLabel.getBuffer());

                if (userPin != null) {

                    // A read-write session is requested, though with a pool the session comes from
                    // the pool.
                    Session session = openSession(true);

                    try {

                        session.loginAsAdministrator(pin);

                        // logout runs even if initPIN throws, and close runs after that even if
                        // logout throws.
                        try {
                            session.initPIN(userPin);
                        } finally {
                            session.logout();
                        }

                    } finally {
                        session.close();
                    }

                }

            } finally {
                nativeLabel.free();
            }

        } finally {
            nativePin.free();
        }

    }

    /**
     * Reads the native CK_TOKEN_INFO struct field by field. No offsets are passed, so the reads
     * must keep the member order of CK_TOKEN_INFO: four strings, flags, ten ulongs, two versions
     * and the time string. Only the label is trimmed; the other strings keep their padding. The
     * int casts keep the low 32 bits of each value.
     */
    private void loadTokenInfo() throws PKCS11Exception {

        NativeBuffer nativeTokenInfo = NativeBuffer.create(CK_TOKEN_INFO);

        try {

            adapter.loadTokenInfo(cryptokiHandle, slotId, nativeTokenInfo.getBuffer());
            label = nativeTokenInfo.readString(CK_UTF8CHAR, 32).trim();
            manufacturerID = nativeTokenInfo.readString(CK_UTF8CHAR, 32);
            model = nativeTokenInfo.readString(CK_UTF8CHAR, 16);
            serialNumber = nativeTokenInfo.readString(CK_UTF8CHAR, 16);
            flags = (int) nativeTokenInfo.readValue(CK_FLAGS);
            maxSessionCount = (int) nativeTokenInfo.readValue(CK_ULONG);
            sessionCount = (int) nativeTokenInfo.readValue(CK_ULONG);
            maxRwSessionCount = (int) nativeTokenInfo.readValue(CK_ULONG);
            rwSessionCount = (int) nativeTokenInfo.readValue(CK_ULONG);
            maxPinLen = (int) nativeTokenInfo.readValue(CK_ULONG);
            minPinLen = (int) nativeTokenInfo.readValue(CK_ULONG);
            totalPublicMemory = (int) nativeTokenInfo.readValue(CK_ULONG);
            freePublicMemory = (int) nativeTokenInfo.readValue(CK_ULONG);
            totalPrivateMemory = (int) nativeTokenInfo.readValue(CK_ULONG);
            freePrivateMemory = (int) nativeTokenInfo.readValue(CK_ULONG);
            hardwareVersion = nativeTokenInfo.readVersion();
            firmwareVersion = nativeTokenInfo.readVersion();
            utcTime = nativeTokenInfo.readString(CK_CHAR, 16);

        } finally {
            nativeTokenInfo.free();
        }

    }

    /**
     * Identity is the slot id plus the four identity strings; because label changes through
     * setLabel and loadTokenInfo, equals and hashCode can change while a Token sits in a hash set.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Token token = (Token) o;

        if (slotId != token.slotId) {
            return false;
        }
        if (!Objects.equals(label, token.label)) {
            return false;
        }
        if (!Objects.equals(manufacturerID, token.manufacturerID)) {
            return false;
        }
        if (!Objects.equals(model, token.model)) {
            return false;
        }
        return Objects.equals(serialNumber, token.serialNumber);
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit slot id into 32 bits by XOR of its high and low halves, then mixes in
        // each string with the factor 31.
        int result = (int) (slotId ^ (slotId >>> 32));
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (manufacturerID != null ? manufacturerID.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
        return result;
    }

    /**
     * Asks the adapter for the mechanism count, reads that many codes into a native buffer, and
     * maps each code to MechanismType values. A count of zero gives an empty set.
     */
    private Set<MechanismType> loadMechanismTypes() {

        Set<MechanismType> mechanismTypes = new HashSet<>();
        int count = adapter.getMechanismCount(cryptokiHandle, slotId);

        NativeBuffer nativeMechanisms = NativeBuffer.create(CK_MECHANISM_TYPE, count);

        try {

            adapter.loadMechanismTypes(cryptokiHandle, slotId, count, nativeMechanisms.getBuffer());

            IntStream.range(0, count).forEach(i -> {
                // The mask keeps the low 32 bits, so the code is treated as an unsigned 32-bit
                // value before the lookup.
                long ckmValue = nativeMechanisms.readUnsignedValue(CK_MECHANISM_TYPE) & 0xFFFFFFFFL;
                List<MechanismType> mechanisms = MechanismType.findByCkmValue(ckmValue);
                // Codes with no known MechanismType give null and are skipped; one code may add
                // several types, and the set drops duplicates.
                if (mechanisms != null) {
                    mechanismTypes.addAll(mechanisms);
                }
            });


        } finally {
            nativeMechanisms.free();
        }

        // GOST R 34.10-2012 256-bit mechanisms are only reported together with the matching 34.11-2012 digest
        if (!mechanismTypes.contains(MechanismType.CKM_GOSTR3411_12_256)) {
            mechanismTypes.remove(MechanismType.CKM_GOSTR3410_256);
            mechanismTypes.remove(MechanismType.CKM_GOSTR3410_256_KEY_PAIR_GEN);
        }

        return mechanismTypes;
    }

    /**
     * Makes one slot.getMechanismInfo call per mechanism in the given set.
     */
    private Map<MechanismType, MechanismInfo> loadMechanismInfo(Set<MechanismType> mechanismTypes) {

        Map<MechanismType, MechanismInfo> mechanismInfo = new HashMap<>();

        for (MechanismType mechanismType : mechanismTypes) {
            mechanismInfo.put(mechanismType, slot.getMechanismInfo(mechanismType));
        }

        return mechanismInfo;
    }

}
