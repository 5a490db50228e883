package ru.meldator.pkcs11.api.objects;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;

import ru.meldator.pkcs11.exception.GeneralErrorException;

/**
 * Factory class for create P11Object instances
 */
public final class ObjectFactory {
    /**
     * Non-static factory method. Creates OBJECT instance backed by the given object handle.
     * @return Object, described as T
     */
    public final <T extends PKCS11Object> T fromHandle(Class<T> cls, ByteBuffer cryptokiHandle, long sessionHandle, long objectHandle) {

        ObjectAttributes attributes = new ObjectAttributes(cryptokiHandle, sessionHandle, objectHandle);
        return instantiate(cls, attributes);
    }

    @SuppressWarnings("unchecked")
    static <T extends PKCS11Object>  T instantiate(Class<T> cls, AttributeHolder attributeHolder) {
        try {
            Class<?> actualClass = cls;
            // Abstract classes pick the concrete subclass from the attributes
            if (Modifier.isAbstract(cls.getModifiers())) {
                Method method = cls.getDeclaredMethod("getSubType", AttributeHolder.class);
                method.setAccessible(true);
                actualClass = (Class<?>) method.invoke(null, attributeHolder);
            }

            // The concrete class must declare a constructor taking AttributeHolder; it may be
            // non-public.
            Constructor<?> ctor = actualClass.getDeclaredConstructor(AttributeHolder.class);
            ctor.setAccessible(true);
            return (T) ctor.newInstance(attributeHolder);
        } catch (Exception e) {
            throw new GeneralErrorException("Cannot create PKCS#11 object",e);
        }
    }

}
