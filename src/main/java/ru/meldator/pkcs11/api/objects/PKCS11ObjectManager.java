/*
 * Runs object operations on one session through a fresh ObjectAdapterWrapper per call: create and
 * copy send a prototype's template and wrap the returned handle in a typed object, find and
 * findAll return an iterator over a search, and destroy deletes by handle.
 */
package ru.meldator.pkcs11.api.objects;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.jni.ObjectAdapterWrapper;

/**
 * Create, copy, find or destroy PKCS#11 objects.
 */
@ExcludeObfuscation
public class PKCS11ObjectManager {
    private final ByteBuffer cryptokiHandle;
    private final long sessionHandle;

    public PKCS11ObjectManager(ByteBuffer cryptokiHandle, long sessionHandle) {
        this.cryptokiHandle = cryptokiHandle;
        this.sessionHandle = sessionHandle;

    }

    @SuppressWarnings("unchecked")
    public <T extends PKCS11Object> T create(T prototype) {
        ObjectAdapterWrapper adapter = new ObjectAdapterWrapper();
        // The prototype must be a local object, since only those produce a template.
        ObjectTemplate template = prototype.getTemplate();

        try {
            long objectHandle = adapter.createObject(cryptokiHandle, sessionHandle, template.getBuffer(), template.getCount());

            Class cls = prototype.getClass();
            // The result has the prototype's runtime class but reads its attributes from the new
            // token object rather than from the prototype.
            return (T) ObjectFactory.instantiate(cls, new ObjectAttributes(cryptokiHandle, sessionHandle, objectHandle));
        } finally {
            template.release();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends PKCS11Object> T copy(T objectToCopy, T prototype) {
        ObjectTemplate template = prototype.getTemplate();
        try {
            ObjectAdapterWrapper adapter = new ObjectAdapterWrapper();
            // The prototype's attributes go along with the source handle, and the copy is typed as
            // the prototype's class.
            long copyHandle = adapter.copyObject(cryptokiHandle, sessionHandle, objectToCopy.getObjectHandle(),
                    template.getBuffer(), template.getCount());

            return (T) new ObjectFactory().fromHandle(prototype.getClass(), cryptokiHandle, sessionHandle, copyHandle);
        } finally {
            template.release();
        }
    }

    public <T extends PKCS11Object> PKCS11ObjectIterator<T> find(T prototype) {
        return new PKCS11ObjectIterator<T>(cryptokiHandle, sessionHandle, prototype);
    }


    public <T extends PKCS11Object> PKCS11ObjectIterator<T> findAll() {
        return new PKCS11ObjectIterator<T>(cryptokiHandle, sessionHandle, null);
    }

    /**
     * Destroys object. Don't use this object later.
     *
     * @throws PKCS11Exception
     */
    public void destroy(PKCS11Object object) throws PKCS11Exception {
        long objectHandle = object.getObjectHandle();
        ObjectAdapterWrapper adapter = new ObjectAdapterWrapper();
        // The Java object keeps the now stale handle, hence the warning above.
        adapter.destroyObject(cryptokiHandle, sessionHandle, objectHandle);
    }


}
