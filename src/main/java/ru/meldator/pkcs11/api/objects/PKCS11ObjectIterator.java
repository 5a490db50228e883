/*
 * Walks the objects matched by one PKCS#11 find operation on a session: the constructor starts the
 * search with the prototype's template, hasNext pulls one handle ahead, next turns it into a typed
 * object through ObjectFactory, remove destroys the last returned object, and close ends the
 * search. The search state lives in the session; close ends it, and a new iterator on the same
 * session finishes any search still open before starting its own.
 */
package ru.meldator.pkcs11.api.objects;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.objects.attributes.ObjectClassAttribute;
import ru.meldator.pkcs11.exception.OperationActiveException;
import ru.meldator.pkcs11.exception.OperationNotInitializedException;
import ru.meldator.pkcs11.jni.ObjectAdapterWrapper;

/**
 * This class contains Iterator interface with method remove(). And close() method to end the search.
 * @param <T> class, described in query
 */
@ExcludeObfuscation
public class PKCS11ObjectIterator<T extends PKCS11Object> implements Iterator<T> {
    private final ByteBuffer cryptokiHandle;
    private final long sessionHandle;
    private final ObjectAdapterWrapper adapter;
    private Long nextObjectHandle;
    private Long returnedObjectHandle;
    private final ObjectFactory objectFactory;


    PKCS11ObjectIterator(ByteBuffer cryptokiHandle, long sessionHandle, T prototype) {
        this.cryptokiHandle = cryptokiHandle;
        this.sessionHandle = sessionHandle;
        this.adapter = new ObjectAdapterWrapper();
        this.objectFactory = new ObjectFactory();

        // With no prototype, or a remote one whose getTemplate returns null, a null buffer and
        // count 0 are passed, so every object is matched.
        ObjectTemplate template = prototype != null ? prototype.getTemplate() : null;
        ByteBuffer templateBuffer = null;
        int count = 0;
        if (template != null) {
            templateBuffer = template.getBuffer();
            count = template.getCount();
        }
        try {
            adapter.findObjectsInit(cryptokiHandle, sessionHandle, templateBuffer, count);
        } catch (OperationActiveException e) {
            // A previous search is still open: finish it and start again
            adapter.findObjectsFinal(cryptokiHandle, sessionHandle);
            adapter.findObjectsInit(cryptokiHandle, sessionHandle, templateBuffer, count);
        } finally {
            // The native template is freed whether or not the init calls succeed.
            if (template != null) template.release();

        }
    }

    @Override
    public boolean hasNext() {
        // Prefetch next object
        if (nextObjectHandle == null) {
            nextObjectHandle = adapter.findObject(cryptokiHandle, sessionHandle);
        }
        // A handle of 0 marks the end of the results; the cached handle keeps repeated hasNext
        // calls from consuming objects.
        return nextObjectHandle != 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        ObjectAttributes attributes = new ObjectAttributes(cryptokiHandle, sessionHandle, nextObjectHandle);

        // The concrete class is chosen from the token object's class attribute, not from T, so the
        // cast below is unchecked.
        ObjectClassAttribute objectClass = attributes.getAttribute(ObjectClassAttribute.class);
        Class cls = objectClass.getObjectClass();

        try {
            returnedObjectHandle = nextObjectHandle;
            return (T) objectFactory.fromHandle(cls, cryptokiHandle, sessionHandle, nextObjectHandle);
        } finally {
            // Cleared even if construction fails, so the next call fetches a new handle.
            nextObjectHandle = null;

        }
    }

    /**
     * Destroys the object last returned by next().
     */
    @Override
    public void remove() {
        if (returnedObjectHandle == null) {
            throw new IllegalStateException();
        }
        try {
            adapter.destroyObject(cryptokiHandle, sessionHandle, returnedObjectHandle);
        } finally {
            // Cleared in every case, so a second remove without a new next throws
            // IllegalStateException.
            returnedObjectHandle = null;

        }
    }

    public void close() {
        try {
            adapter.findObjectsFinal(cryptokiHandle, sessionHandle);
        } catch (OperationNotInitializedException e) {
            // nothing to do
        }
    }
}
