/*
 * Stand-in for the PKCS#11 device: the Cryptoki module behind the native adapter, as a software
 * token in Java. The stand-in JNI library (stubs/native) forwards every native method of
 * ru.meldator.pkcs11.jni.*Adapter here unchanged, to the static method of the same name and
 * descriptor; an exception thrown here reaches the caller as the real adapter's CKR_* mapping
 * would. Buffers are read and written from index 0 with absolute access (see Memory).
 */
package ru.meldator.pkcs11.softtoken;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.exception.AttributeTypeInvalidException;
import ru.meldator.pkcs11.exception.CryptokiAlreadyInitializedException;
import ru.meldator.pkcs11.exception.CryptokiNotInitializedException;
import ru.meldator.pkcs11.exception.GeneralErrorException;
import ru.meldator.pkcs11.exception.MechanismInvalidException;
import ru.meldator.pkcs11.exception.OperationActiveException;
import ru.meldator.pkcs11.exception.OperationNotInitializedException;
import ru.meldator.pkcs11.exception.PinIncorrectException;
import ru.meldator.pkcs11.exception.TokenWriteProtectedException;
import ru.meldator.pkcs11.exception.UserAlreadyLoggedInException;
import ru.meldator.pkcs11.exception.UserAnotherAlreadyLoggedInException;
import ru.meldator.pkcs11.exception.UserNotLoggedInException;
import ru.meldator.pkcs11.exception.UserPinNotInitializedException;

public final class Cryptoki {

    private static final long CKF_TOKEN_PRESENT = 1, CKF_REMOVABLE_DEVICE = 2;
    private static final long CKF_RNG = 1, CKF_LOGIN_REQUIRED = 4, CKF_USER_PIN_INITIALIZED = 8,
            CKF_TOKEN_INITIALIZED = 1024;
    private static final long CKF_RW_SESSION = 2, CKF_SERIAL_SESSION = 4;

    private Cryptoki() {
    }

    // ModuleAdapter

    public static int getModuleDescriptorSize() {
        return Module.DESCRIPTOR_SIZE;
    }

    public static synchronized void loadNativeModule(String keep, ByteBuffer path, int pathLength, ByteBuffer descriptor,
            ByteBuffer typeSizes) {
        Module.load(new String(Memory.bytes(path, pathLength), java.nio.charset.StandardCharsets.UTF_8)).describe(descriptor);
        typeSizes.put(0, (byte) 1).put(1, (byte) Memory.ULONG).put(2, (byte) Memory.ULONG);
    }

    public static boolean isCryptokiHandle(ByteBuffer descriptor) {
        return Module.isDescriptor(descriptor);
    }

    public static synchronized void reinitialize(ByteBuffer descriptor) {
        Module module = Module.of(descriptor);
        if (module.initialized) {
            throw new CryptokiAlreadyInitializedException("Cryptoki is already initialized");
        }
        module.initialized = true;
    }

    public static synchronized void loadModuleInfo(ByteBuffer descriptor, ByteBuffer info) {
        module(descriptor);
        info.put(0, (byte) 2).put(1, (byte) 40);
        int offset = Memory.padded(info, 2, "Software token stand-in", 32);
        Memory.le(info).putLong(offset, 0);
        offset = Memory.padded(info, offset + Memory.ULONG, "PKCS#11 token on BouncyCastle", 32);
        info.put(offset, (byte) 1).put(offset + 1, (byte) 0);
    }

    public static synchronized void unloadNativeModule(ByteBuffer descriptor, boolean full) {
        Module module = Module.of(descriptor);
        if (full && module.initialized) {
            for (SoftSession session : new ArrayList<>(module.sessions.values())) {
                module.close(session);
            }
            module.initialized = false;
            module.cancelWaiting();
        }
    }

    /** Not synchronized: a blocking wait must let other calls through. */
    public static long waitForSlotEvent(ByteBuffer descriptor, int flags) {
        return module(descriptor).waitForSlotEvent(flags);
    }

    public static synchronized void setPath(String path) {
        Module.setPath(path);
    }

    // SlotAdapter

    public static synchronized int getSlotCount(ByteBuffer descriptor, boolean tokenPresent) {
        return slotIds(module(descriptor), tokenPresent).size();
    }

    public static synchronized void loadSlotIds(ByteBuffer descriptor, ByteBuffer ids, int count, boolean tokenPresent) {
        List<Long> slotIds = slotIds(module(descriptor), tokenPresent);
        for (int i = 0; i < Math.min(count, slotIds.size()); i++) {
            Memory.le(ids).putLong(i * Memory.ULONG, slotIds.get(i));
        }
    }

    public static synchronized void loadSlotInfo(ByteBuffer descriptor, long slotId, ByteBuffer info) {
        Module module = module(descriptor);
        boolean present = module.slots[(int) slotId] != null;
        int offset = Memory.padded(info, 0, "Software token slot " + slotId, 64);
        offset = Memory.padded(info, offset, "Software token stand-in", 32);
        Memory.le(info).putLong(offset, CKF_REMOVABLE_DEVICE | (present ? CKF_TOKEN_PRESENT : 0));
        info.put(offset + 8, (byte) 1).put(offset + 9, (byte) 0).put(offset + 10, (byte) 1).put(offset + 11, (byte) 0);
    }

    public static synchronized void loadMechanismInfo(ByteBuffer descriptor, long slotId, long mechanism, ByteBuffer info) {
        module(descriptor).token(slotId);
        Long flags = Mechanisms.FLAGS.get(mechanism & 0xFFFFFFFFL);
        if (flags == null) {
            throw new MechanismInvalidException("Mechanism invalid: 0x" + Long.toHexString(mechanism));
        }
        Memory.le(info).putLong(0, 0).putLong(8, 0).putLong(16, flags);
    }

    // TokenAdapter

    public static synchronized void loadTokenInfo(ByteBuffer descriptor, long slotId, ByteBuffer info) {
        SoftToken token = module(descriptor).token(slotId);
        int offset = Memory.padded(info, 0, token.label, 32);
        offset = Memory.padded(info, offset, "Software token stand-in", 32);
        offset = Memory.padded(info, offset, "Soft token", 16);
        offset = Memory.padded(info, offset, token.serialNumber, 16);
        long flags = CKF_RNG | CKF_LOGIN_REQUIRED | (token.userPin != null ? CKF_USER_PIN_INITIALIZED : 0)
                | (token.soPin != null ? CKF_TOKEN_INITIALIZED : 0);
        int rw = 0;
        for (SoftSession session : token.sessions) {
            rw += session.readWrite ? 1 : 0;
        }
        long[] counters = {flags, 0, token.sessions.size(), 0, rw, 32, 4, 1 << 20, 1 << 20, 1 << 20, 1 << 20};
        ByteBuffer out = Memory.le(info);
        for (long counter : counters) {
            out.putLong(offset, counter);
            offset += Memory.ULONG;
        }
        info.put(offset, (byte) 1).put(offset + 1, (byte) 0).put(offset + 2, (byte) 1).put(offset + 3, (byte) 0);
        Memory.padded(info, offset + 4, new java.text.SimpleDateFormat("yyyyMMddHHmmss00").format(new java.util.Date()), 16);
    }

    public static synchronized int getMechanismCount(ByteBuffer descriptor, long slotId) {
        module(descriptor).token(slotId);
        return Mechanisms.FLAGS.size();
    }

    public static synchronized void loadMechanismTypes(ByteBuffer descriptor, long slotId, int count, ByteBuffer types) {
        module(descriptor).token(slotId);
        int i = 0;
        for (long mechanism : Mechanisms.FLAGS.keySet()) {
            if (i < count) {
                Memory.le(types).putLong(i++ * Memory.ULONG, mechanism);
            }
        }
    }

    /** C_InitToken: checks the SO PIN, destroys the token's objects, clears the user PIN, sets the label. */
    public static synchronized void initToken(ByteBuffer descriptor, long slotId, ByteBuffer pin, int pinSize, ByteBuffer label) {
        Module module = module(descriptor);
        SoftToken token = module.token(slotId);
        byte[] soPin = Memory.bytes(pin, pinSize);
        // No check for open sessions here: a PKCS#11 module refuses C_InitToken with
        // CKR_SESSION_EXISTS while any session on the token is open, whereas this stub wipes the
        // token's objects and every session's objects anyway.
        if (token.soPin != null && !Arrays.equals(token.soPin, soPin)) {
            throw new PinIncorrectException("SO PIN incorrect");
        }
        token.soPin = soPin;
        token.userPin = null;
        token.objects.clear();
        for (SoftSession session : token.sessions) {
            session.objects.clear();
        }
        token.label = Memory.text(label, 32);
        module.save();
        module.event(slotId);
    }

    public static synchronized void closeAllSessions(ByteBuffer descriptor, long slotId) {
        Module module = module(descriptor);
        for (SoftSession session : new ArrayList<>(module.token(slotId).sessions)) {
            module.close(session);
        }
    }

    /** Vendor call: a new token, with no SO PIN yet, in an empty slot; the first SO login sets the SO PIN. */
    public static synchronized void createToken(ByteBuffer descriptor, long slotId, ByteBuffer label, int size) {
        Module module = module(descriptor);
        if (module.slots[module.slot(slotId)] != null) {
            throw new GeneralErrorException("Slot " + slotId + " already holds a token");
        }
        module.slots[(int) slotId] = new SoftToken(Memory.text(label, size));
        module.save();
        module.event(slotId);
    }

    public static synchronized void removeToken(ByteBuffer descriptor, long slotId) {
        closeAllSessions(descriptor, slotId);
        Module module = module(descriptor);
        module.slots[(int) slotId] = null;
        module.save();
        module.event(slotId);
    }

    // SessionAdapter

    public static synchronized long openSession(ByteBuffer descriptor, long slotId, int flags) {
        Module module = module(descriptor);
        SoftToken token = module.token(slotId);
        // Only the CKF_RW_SESSION bit of the flags is read. Unlike a PKCS#11 module, this stub
        // does not return CKR_SESSION_PARALLEL_NOT_SUPPORTED when CKF_SERIAL_SESSION is missing.
        // It also does not return CKR_SESSION_READ_WRITE_SO_EXISTS when a read-only session is
        // opened while the SO is logged in.
        SoftSession session = new SoftSession(module.nextHandle(), slotId, token, (flags & CKF_RW_SESSION) != 0);
        module.sessions.put(session.handle, session);
        token.sessions.add(session);
        return session.handle;
    }

    public static synchronized void loadSessionInfo(ByteBuffer descriptor, long handle, ByteBuffer info) {
        SoftSession session = module(descriptor).session(handle);
        int loggedIn = session.token.loggedIn;
        long state = loggedIn == SoftToken.SO ? 4 : (session.readWrite ? 2 : 0) + (loggedIn == SoftToken.USER ? 1 : 0);
        Memory.le(info).putLong(0, session.slotId).putLong(8, state)
                .putLong(16, CKF_SERIAL_SESSION | (session.readWrite ? CKF_RW_SESSION : 0)).putLong(24, 0);
    }

    public static synchronized void initWithPIN(ByteBuffer descriptor, long handle, ByteBuffer pin, int size) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        if (session.token.loggedIn != SoftToken.SO) {
            throw new UserNotLoggedInException("C_InitPIN needs the SO logged in");
        }
        session.token.userPin = Memory.bytes(pin, size);
        module.save();
    }

    /** Changes the SO PIN while the SO is logged in, the user PIN otherwise; the old PIN is checked. */
    public static synchronized void setPIN(ByteBuffer descriptor, long handle, ByteBuffer oldPin, int oldLength, ByteBuffer newPin,
            int newLength) {
        Module module = module(descriptor);
        SoftToken token = module.session(handle).token;
        boolean so = token.loggedIn == SoftToken.SO;
        // In PKCS#11, C_SetPIN in a read-only session fails with CKR_SESSION_READ_ONLY; this stub
        // changes the PIN whatever the session's readWrite flag.
        if (!Arrays.equals(so ? token.soPin : token.userPin, Memory.bytes(oldPin, oldLength))) {
            throw new PinIncorrectException("PIN incorrect");
        }
        if (so) {
            token.soPin = Memory.bytes(newPin, newLength);
        } else {
            token.userPin = Memory.bytes(newPin, newLength);
        }
        module.save();
    }

    public static synchronized void login(ByteBuffer descriptor, long handle, int userType, ByteBuffer pin, int size) {
        Module module = module(descriptor);
        SoftToken token = module.session(handle).token;
        // A PKCS#11 module refuses an SO login with CKR_SESSION_READ_ONLY_EXISTS while a read-only
        // session is open on the token; this stub does not look at the token's sessions before
        // logging the SO in.
        if (token.loggedIn == userType) {
            throw new UserAlreadyLoggedInException("Already logged in");
        } else if (token.loggedIn != SoftToken.NOBODY) {
            throw new UserAnotherAlreadyLoggedInException("Another user is logged in");
        }
        byte[] value = Memory.bytes(pin, size);
        if (userType == SoftToken.SO && token.soPin == null) {
            token.soPin = value;
            module.save();
        } else if (userType == SoftToken.USER && token.userPin == null) {
            throw new UserPinNotInitializedException("The user PIN is not set");
        } else if (!Arrays.equals(userType == SoftToken.SO ? token.soPin : token.userPin, value)) {
            throw new PinIncorrectException("PIN incorrect");
        }
        token.loggedIn = userType;
    }

    public static synchronized void logout(ByteBuffer descriptor, long handle) {
        SoftToken token = module(descriptor).session(handle).token;
        if (token.loggedIn == SoftToken.NOBODY) {
            throw new UserNotLoggedInException("Not logged in");
        }
        token.loggedIn = SoftToken.NOBODY;
    }

    public static synchronized void closeSession(ByteBuffer descriptor, long handle) {
        Module module = module(descriptor);
        module.close(module.session(handle));
    }

    // ObjectAdapter

    public static synchronized long createObject(ByteBuffer descriptor, long handle, ByteBuffer template, int count) {
        Module module = module(descriptor);
        return store(module, module.session(handle), Memory.template(template, count)).handle;
    }

    public static synchronized long copyObject(ByteBuffer descriptor, long handle, long objectHandle, ByteBuffer template, int count) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        Map<Long, byte[]> attributes = new java.util.LinkedHashMap<>(module.object(session, objectHandle).attributes);
        attributes.putAll(Memory.template(template, count));
        return store(module, session, attributes).handle;
    }

    public static synchronized void destroyObject(ByteBuffer descriptor, long handle, long objectHandle) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        SoftObject object = module.object(session, objectHandle);
        if (session.token.objects.remove(object.handle) != null) {
            module.save();
        }
        for (SoftSession other : session.token.sessions) {
            other.objects.remove(object.handle);
        }
    }

    /** C_FindObjectsInit over the token's objects; private ones only while the user is logged in. */
    public static synchronized void findObjectsInit(ByteBuffer descriptor, long handle, ByteBuffer template, int count) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        if (session.search != null) {
            throw new OperationActiveException("A search is active");
        }
        Map<Long, byte[]> wanted = Memory.template(template, count);
        List<Long> found = new ArrayList<>();
        List<SoftObject> objects = new ArrayList<>(session.token.objects.values());
        for (SoftSession other : session.token.sessions) {
            objects.addAll(other.objects.values());
        }
        for (SoftObject object : objects) {
            if (object.matches(wanted) && (!object.isPrivate() || session.token.loggedIn == SoftToken.USER)) {
                found.add(object.handle);
            }
        }
        session.search = found.iterator();
    }

    public static synchronized long findObject(ByteBuffer descriptor, long handle) {
        SoftSession session = module(descriptor).session(handle);
        if (session.search == null) {
            throw new OperationNotInitializedException("No search is active");
        }
        return session.search.hasNext() ? session.search.next() : 0;
    }

    public static synchronized void findObjectsFinal(ByteBuffer descriptor, long handle) {
        SoftSession session = module(descriptor).session(handle);
        if (session.search == null) {
            throw new OperationNotInitializedException("No search is active");
        }
        session.search = null;
    }

    // AttributeAdapter

    public static synchronized void loadAttributesSizes(ByteBuffer descriptor, long handle, long objectHandle, ByteBuffer template,
            int count) {
        loadAttributes(descriptor, handle, objectHandle, template, count, false);
    }

    public static synchronized void loadAttributes(ByteBuffer descriptor, long handle, long objectHandle, ByteBuffer template,
            int count) {
        loadAttributes(descriptor, handle, objectHandle, template, count, true);
    }

    public static synchronized void saveAttributes(ByteBuffer descriptor, long handle, long objectHandle, ByteBuffer template,
            int count) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        SoftObject object = module.object(session, objectHandle);
        // Every attribute in the template is overwritten as given. Unlike PKCS#11
        // C_SetAttributeValue, this stub does not return CKR_ATTRIBUTE_READ_ONLY for an attribute
        // that may not be changed. It also does not return CKR_SESSION_READ_ONLY for a token
        // object in a read-only session.
        object.attributes.putAll(Memory.template(template, count));
        if (object.isToken()) {
            module.save();
        }
    }

    // DigestAdapter

    public static synchronized void digestInit(ByteBuffer descriptor, long handle, ByteBuffer mechanism) {
        SoftSession session = module(descriptor).session(handle);
        if (session.digest != null) {
            throw new OperationActiveException("A digest is active");
        }
        session.digest = Mechanisms.digest(mechanismType(mechanism));
    }

    public static synchronized void digestUpdate(ByteBuffer descriptor, long handle, ByteBuffer data, int length) {
        byte[] bytes = Memory.bytes(data, length);
        digest(descriptor, handle).update(bytes, 0, bytes.length);
    }

    public static synchronized int digestFinal(ByteBuffer descriptor, long handle, ByteBuffer out, int limit) {
        SoftSession session = module(descriptor).session(handle);
        byte[] digest = Mechanisms.finish(digest(descriptor, handle));
        session.digest = null;
        // The limit argument is ignored, so the whole digest is written even into a shorter
        // buffer. A PKCS#11 module answers CKR_BUFFER_TOO_SMALL in that case and reports only the
        // length when no buffer is passed. The cipher and signature outputs below ignore their
        // limits in the same way.
        return Memory.put(out, 0, digest);
    }

    // CipherAdapter

    public static synchronized void encryptInit(ByteBuffer descriptor, long handle, ByteBuffer mechanism, long key) {
        cipherInit(descriptor, handle, mechanism, key, true);
    }

    public static synchronized void decryptInit(ByteBuffer descriptor, long handle, ByteBuffer mechanism, long key) {
        cipherInit(descriptor, handle, mechanism, key, false);
    }

    public static synchronized int encrypt(ByteBuffer descriptor, long handle, ByteBuffer in, int length, ByteBuffer out) {
        int n = encryptUpdate(descriptor, handle, in, length, out, length);
        byte[] last = finishCipher(descriptor, handle);
        return n + Memory.put(out, n, last);
    }

    public static synchronized int decrypt(ByteBuffer descriptor, long handle, ByteBuffer in, int length, ByteBuffer out) {
        return encrypt(descriptor, handle, in, length, out);
    }

    public static synchronized int encryptUpdate(ByteBuffer descriptor, long handle, ByteBuffer in, int length, ByteBuffer out, int limit) {
        return Memory.put(out, 0, cipher(descriptor, handle).update(Memory.bytes(in, length)));
    }

    public static synchronized int decryptUpdate(ByteBuffer descriptor, long handle, ByteBuffer in, int length, ByteBuffer out, int limit) {
        return encryptUpdate(descriptor, handle, in, length, out, limit);
    }

    public static synchronized int encryptFinal(ByteBuffer descriptor, long handle, ByteBuffer out) {
        return Memory.put(out, 0, finishCipher(descriptor, handle));
    }

    public static synchronized int decryptFinal(ByteBuffer descriptor, long handle, ByteBuffer out) {
        return encryptFinal(descriptor, handle, out);
    }

    // SignatureAdapter

    public static synchronized void signInit(ByteBuffer descriptor, long handle, ByteBuffer mechanism, long key) {
        signatureInit(descriptor, handle, mechanism, key, true);
    }

    public static synchronized void verifyInit(ByteBuffer descriptor, long handle, ByteBuffer mechanism, long key) {
        signatureInit(descriptor, handle, mechanism, key, false);
    }

    public static synchronized int sign(ByteBuffer descriptor, long handle, ByteBuffer data, int length, ByteBuffer signature, int limit) {
        Mechanisms.Signing signing = signing(descriptor, handle);
        module(descriptor).session(handle).signer = null;
        return Memory.put(signature, 0, signing.sign(Memory.bytes(data, length)));
    }

    /** A single-part mechanism refuses with FunctionNotSupportedException and stays initialized. */
    public static synchronized int signUpdate(ByteBuffer descriptor, long handle, ByteBuffer data, int length) {
        signing(descriptor, handle).update(Memory.bytes(data, length));
        return length;
    }

    public static synchronized int signFinal(ByteBuffer descriptor, long handle, ByteBuffer signature, int limit) {
        return sign(descriptor, handle, signature, 0, signature, limit);
    }

    public static synchronized boolean verify(ByteBuffer descriptor, long handle, ByteBuffer data, int length, ByteBuffer signature,
            int signatureLength) {
        Mechanisms.Signing signing = signing(descriptor, handle);
        module(descriptor).session(handle).signer = null;
        return signing.verify(Memory.bytes(data, length), Memory.bytes(signature, signatureLength));
    }

    public static synchronized void verifyUpdate(ByteBuffer descriptor, long handle, ByteBuffer data, int length) {
        signing(descriptor, handle).update(Memory.bytes(data, length));
    }

    public static synchronized boolean verifyFinal(ByteBuffer descriptor, long handle, ByteBuffer signature, int signatureLength) {
        return verify(descriptor, handle, signature, 0, signature, signatureLength);
    }

    // KeyManagerAdapter

    public static synchronized void generateKey(ByteBuffer descriptor, long handle, ByteBuffer mechanism, ByteBuffer template, int count,
            ByteBuffer newKey) {
        Module module = module(descriptor);
        long type = mechanismType(mechanism);
        Map<Long, byte[]> attributes = Mechanisms.generateKey(type);
        attributes.put(SoftObject.CKA_KEY_GEN_MECHANISM, Memory.ulong(type));
        attributes.put(SoftObject.CKA_LOCAL, SoftObject.TRUE);
        attributes.putAll(Memory.template(template, count));
        Memory.le(newKey).putLong(0, store(module, module.session(handle), attributes).handle);
    }

    public static synchronized void generateKeyPair(ByteBuffer descriptor, long handle, ByteBuffer mechanism, ByteBuffer publicTemplate,
            int publicCount, ByteBuffer privateTemplate, int privateCount, ByteBuffer keys) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        Map<Long, byte[]> publicAttributes = Memory.template(publicTemplate, publicCount);
        Map<Long, byte[]> privateAttributes = Memory.template(privateTemplate, privateCount);
        Map<Long, byte[]>[] pair = Mechanisms.generateKeyPair(mechanismType(mechanism), publicAttributes, privateAttributes);
        pair[0].putAll(publicAttributes);
        pair[1].putAll(privateAttributes);
        checkWritable(session, pair[0]);
        checkWritable(session, pair[1]);
        Memory.le(keys).putLong(0, store(module, session, pair[0]).handle).putLong(Memory.ULONG, store(module, session, pair[1]).handle);
    }

    public static synchronized void deriveKey(ByteBuffer descriptor, long handle, ByteBuffer mechanism, long baseKey, ByteBuffer template,
            int count, ByteBuffer newKey) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        ByteBuffer fields = Memory.le(mechanism);
        byte[] secret = Mechanisms.derive(fields.getLong(0) & 0xFFFFFFFFL, Memory.at(fields.getLong(8), fields.getLong(16)),
                module.object(session, baseKey));
        Map<Long, byte[]> attributes = Mechanisms.secretKey(Mechanisms.CKK_GOST28147, secret);
        attributes.putAll(Memory.template(template, count));
        Memory.le(newKey).putLong(0, store(module, session, attributes).handle);
    }

    // helpers

    /** The module of an initialized descriptor. */
    private static Module module(ByteBuffer descriptor) {
        Module module = Module.of(descriptor);
        if (!module.initialized) {
            throw new CryptokiNotInitializedException("Cryptoki is not initialized");
        }
        return module;
    }

    private static List<Long> slotIds(Module module, boolean tokenPresent) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < Module.SLOTS; i++) {
            if (!tokenPresent || module.slots[i] != null) {
                ids.add((long) i);
            }
        }
        return ids;
    }

    /**
     * A private token object needs the user logged in; public token objects (certificates, public
     * keys) may be made without a login, as PKCS#11 allows.
     */
    private static void checkWritable(SoftSession session, Map<Long, byte[]> attributes) {
        SoftObject object = new SoftObject(0, attributes);
        // Only the login is checked here. A PKCS#11 module also refuses to create a token object
        // in a read-only session, with CKR_SESSION_READ_ONLY, and this stub never does that,
        // whatever the session's readWrite flag.
        if (object.isToken() && object.isPrivate() && session.token.loggedIn != SoftToken.USER) {
            throw new TokenWriteProtectedException("Private token objects need the user logged in");
        }
    }

    /** Keeps a new object on the token or in the session, by its CKA_TOKEN. */
    private static SoftObject store(Module module, SoftSession session, Map<Long, byte[]> attributes) {
        checkWritable(session, attributes);
        SoftObject object = new SoftObject(module.nextHandle(), attributes);
        if (object.isToken()) {
            session.token.objects.put(object.handle, object);
            module.save();
        } else {
            session.objects.put(object.handle, object);
        }
        return object;
    }

    private static void loadAttributes(ByteBuffer descriptor, long handle, long objectHandle, ByteBuffer template, int count,
            boolean values) {
        Module module = module(descriptor);
        SoftObject object = module.object(module.session(handle), objectHandle);
        ByteBuffer entries = Memory.le(template);
        for (int i = 0; i < count; i++) {
            int offset = i * 3 * Memory.ULONG;
            byte[] value = object.get(entries.getLong(offset) & 0xFFFFFFFFL);
            if (value == null) {
                // The loop stops at the first unknown type and leaves the later entries unfilled.
                // PKCS#11 C_GetAttributeValue instead sets that entry's length to
                // CK_UNAVAILABLE_INFORMATION, goes on to fill the rest, and then returns
                // CKR_ATTRIBUTE_TYPE_INVALID.
                throw new AttributeTypeInvalidException("Attribute type invalid: 0x" + Long.toHexString(entries.getLong(offset)));
            }
            if (values) {
                // The value is copied without checking the caller's buffer length, and values of
                // sensitive or unextractable keys are handed out like any other. A PKCS#11 module
                // answers CKR_BUFFER_TOO_SMALL for a short buffer. For a sensitive or
                // unextractable value it gives CK_UNAVAILABLE_INFORMATION with
                // CKR_ATTRIBUTE_SENSITIVE.
                Memory.put(Memory.view(entries.getLong(offset + Memory.ULONG), value.length), 0, value);
            }
            entries.putLong(offset + 2 * Memory.ULONG, value.length);
        }
    }

    /** CK_MECHANISM: the mechanism type; its parameter is read where a mechanism takes one. */
    private static long mechanismType(ByteBuffer mechanism) {
        return Memory.le(mechanism).getLong(0) & 0xFFFFFFFFL;
    }

    private static byte[] mechanismParameter(ByteBuffer mechanism) {
        ByteBuffer fields = Memory.le(mechanism);
        return Memory.at(fields.getLong(8), fields.getLong(16));
    }

    private static org.bouncycastle.crypto.Digest digest(ByteBuffer descriptor, long handle) {
        SoftSession session = module(descriptor).session(handle);
        if (session.digest == null) {
            throw new OperationNotInitializedException("No digest is active");
        }
        return session.digest;
    }

    private static void cipherInit(ByteBuffer descriptor, long handle, ByteBuffer mechanism, long key, boolean encrypt) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        if (session.cipher != null) {
            throw new OperationActiveException("A cipher operation is active");
        }
        session.cipher = Mechanisms.crypting(mechanismType(mechanism), mechanismParameter(mechanism), module.object(session, key), encrypt);
    }

    private static Mechanisms.Crypting cipher(ByteBuffer descriptor, long handle) {
        SoftSession session = module(descriptor).session(handle);
        if (session.cipher == null) {
            throw new OperationNotInitializedException("No cipher operation is active");
        }
        return session.cipher;
    }

    private static byte[] finishCipher(ByteBuffer descriptor, long handle) {
        Mechanisms.Crypting cipher = cipher(descriptor, handle);
        module(descriptor).session(handle).cipher = null;
        return cipher.doFinal();
    }

    private static void signatureInit(ByteBuffer descriptor, long handle, ByteBuffer mechanism, long key, boolean sign) {
        Module module = module(descriptor);
        SoftSession session = module.session(handle);
        if (session.signer != null) {
            throw new OperationActiveException("A signature operation is active");
        }
        session.signer = Mechanisms.signing(mechanismType(mechanism), module.object(session, key), sign);
    }

    private static Mechanisms.Signing signing(ByteBuffer descriptor, long handle) {
        SoftSession session = module(descriptor).session(handle);
        if (session.signer == null) {
            throw new OperationNotInitializedException("No signature operation is active");
        }
        return session.signer;
    }
}
