/*
 * Part of the software token that stands in for the PKCS#11 device (see Cryptoki): one "loaded"
 * Cryptoki module, one per canonical module file path in the process, with a fixed row of slots
 * (empty at first), the open sessions and the slot events. Under setPath its tokens are saved in
 * that directory, in a file named after the module file, and found again by the next process.
 */
package ru.meldator.pkcs11.softtoken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.exception.GeneralErrorException;
import ru.meldator.pkcs11.exception.InvalidModuleException;
import ru.meldator.pkcs11.exception.NoEventException;
import ru.meldator.pkcs11.exception.ObjectHandleInvalidException;
import ru.meldator.pkcs11.exception.SessionHandleInvalidException;
import ru.meldator.pkcs11.exception.TokenNotPresentException;

/**
 * Modules are kept in two static tables, by canonical path and in load order, and a module's
 * number is its index in the load order, which describe writes after the mark and of reads back.
 * Sessions and the handle counter are per module; restore raises the counter past every saved
 * token-object handle, and slot events queue under the events lock, where waiters block until an
 * event or a cancellation arrives.
 */
final class Module {

    static final int SLOTS = 4;
    /** The size of a CK_FUNCTION_LIST with 64-bit pointers. */
    static final int DESCRIPTOR_SIZE = 552;

    private static final byte[] MAGIC = "SOFTTOKN".getBytes(StandardCharsets.US_ASCII);
    private static final Map<String, Module> BY_PATH = new HashMap<>();
    private static final List<Module> MODULES = new ArrayList<>();
    private static File directory;

    private final int id;
    private final String fileName;
    boolean initialized;
    SoftToken[] slots = new SoftToken[SLOTS];
    final Map<Long, SoftSession> sessions = new LinkedHashMap<>();
    private long nextHandle = 1;
    private final Deque<Long> events = new ArrayDeque<>();
    private long cancellations;

    private Module(int id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

    static Module load(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            throw new InvalidModuleException("Cannot load Cryptoki module " + path);
        }
        try {
            Module module = BY_PATH.get(file.getCanonicalPath());
            if (module == null) {
                module = new Module(MODULES.size(), file.getName());
                MODULES.add(module);
                BY_PATH.put(file.getCanonicalPath(), module);
                module.restore();
            }
            return module;
        } catch (IOException e) {
            throw new InvalidModuleException(e);
        }
    }

    /** The descriptor carries a mark and the module's number; it never changes afterwards. */
    void describe(ByteBuffer descriptor) {
        for (int i = 0; i < descriptor.capacity(); i++) {
            // The rest of the descriptor is filled with a byte pattern, not the function pointers
            // a real CK_FUNCTION_LIST holds.
            descriptor.put(i, (byte) (i * 31 + id * 7 + 1));
        }
        Memory.put(descriptor, 0, MAGIC);
        Memory.le(descriptor).putLong(MAGIC.length, id);
    }

    static boolean isDescriptor(ByteBuffer descriptor) {
        return descriptor != null && descriptor.capacity() >= MAGIC.length + Memory.ULONG
                && java.util.Arrays.equals(MAGIC, Memory.bytes(descriptor, MAGIC.length));
    }

    static Module of(ByteBuffer descriptor) {
        if (!isDescriptor(descriptor)) {
            throw new GeneralErrorException("Not a loaded Cryptoki module");
        }
        return MODULES.get((int) Memory.le(descriptor).getLong(MAGIC.length));
    }

    static void setPath(String path) {
        directory = new File(path);
        for (Module module : MODULES) {
            module.restore();
        }
    }

    /** Takes the tokens saved under the path, or saves this module's there when there are none. */
    private void restore() {
        File file = file();
        if (file == null) {
            return;
        }
        if (!file.isFile()) {
            save();
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            sessions.clear();
            slots = (SoftToken[]) in.readObject();
            for (SoftToken token : slots) {
                for (long handle : token == null ? new ArrayList<Long>() : token.objects.keySet()) {
                    nextHandle = Math.max(nextHandle, handle + 1);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new GeneralErrorException("Cannot read the tokens saved in " + file, e);
        }
    }

    void save() {
        File file = file();
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(slots);
        } catch (IOException e) {
            throw new GeneralErrorException("Cannot save the tokens in " + file, e);
        }
    }

    private File file() {
        return directory == null ? null : new File(directory, fileName + ".softtoken");
    }

    long nextHandle() {
        return nextHandle++;
    }

    int slot(long slotId) {
        if (slotId < 0 || slotId >= SLOTS) {
            // An out-of-range slot gives GeneralErrorException, where Cryptoki reports
            // CKR_SLOT_ID_INVALID.
            throw new GeneralErrorException("Slot id invalid: " + slotId);
        }
        return (int) slotId;
    }

    SoftToken token(long slotId) {
        SoftToken token = slots[slot(slotId)];
        if (token == null) {
            throw new TokenNotPresentException("No token in slot " + slotId);
        }
        return token;
    }

    SoftSession session(long handle) {
        SoftSession session = sessions.get(handle);
        if (session == null) {
            throw new SessionHandleInvalidException("Session handle invalid: " + handle);
        }
        return session;
    }

    /** An object of the session's token: a token object or a session object of any of its sessions. */
    SoftObject object(SoftSession session, long handle) {
        SoftObject object = session.token.objects.get(handle);
        for (SoftSession other : session.token.sessions) {
            if (object == null) {
                object = other.objects.get(handle);
            }
        }
        if (object == null) {
            throw new ObjectHandleInvalidException("Object handle invalid: " + handle);
        }
        return object;
    }

    void close(SoftSession session) {
        sessions.remove(session.handle);
        session.token.sessions.remove(session);
        if (session.token.sessions.isEmpty()) {
            session.token.loggedIn = SoftToken.NOBODY;
        }
    }

    void event(long slotId) {
        synchronized (events) {
            events.add(slotId);
            events.notifyAll();
        }
    }

    /** Ends a blocked wait in another thread. */
    void cancelWaiting() {
        synchronized (events) {
            cancellations++;
            events.notifyAll();
        }
    }

    /** flags 1 (CKF_DONT_BLOCK): the next pending slot, else NoEventException and any blocked wait ends. */
    long waitForSlotEvent(int flags) {
        synchronized (events) {
            long cancelled = cancellations;
            while (events.isEmpty()) {
                if ((flags & 1) != 0) {
                    // With CKF_DONT_BLOCK Cryptoki only returns CKR_NO_EVENT; this stub also ends
                    // every wait blocked in other threads.
                    cancelWaiting();
                    throw new NoEventException("No slot event");
                }
                if (cancelled != cancellations) {
                    throw new NoEventException("Waiting for a slot event was cancelled");
                }
                try {
                    events.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new NoEventException("Waiting for a slot event was interrupted");
                }
            }
            return events.poll();
        }
    }
}
