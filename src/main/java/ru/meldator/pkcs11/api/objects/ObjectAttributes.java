/*
 * Reads and writes attributes of one token object, identified by a session handle and an object
 * handle, through the native attribute adapter. Reading takes two native calls: the first asks
 * only for the value length, and the second fills a native buffer of exactly that length.
 * Reflection on the requested class then turns that buffer into a typed attribute. Writing wraps
 * one attribute into an object template. Removal is not supported.
 */
package ru.meldator.pkcs11.api.objects;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.attributes.AttributeCode;
import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;
import ru.meldator.pkcs11.exception.AttributeTypeInvalidException;
import ru.meldator.pkcs11.jni.AttributeAdapterWrapper;

/**
 * Реализация {@link AttributeHolder}
 *
 */
final class ObjectAttributes implements AttributeHolder {

    /** Кэш методов для чтения атрибута (для enum). */
    private static final Map<Class<? extends WritableAttribute>, Method> readMethodCache = new HashMap<>();

    /** Кэш конструкторов для чтения атрибута. */
    private static final Map<Class<? extends WritableAttribute>, Constructor> constructorCache = new HashMap<>();

    /** Native wrapper для работы с атрибутами. */
    private final AttributeAdapterWrapper adapter = new AttributeAdapterWrapper();

    /** Буфер для работы. */
    private final ByteBuffer buffer;

    /** Дескриптор сессии. */
    private final long sessionHandle;

    /** Дескриптор объекта. */
    private final long objectHandle;

    /**
     * Создает аттрибуты с заданным дескриптором объекта.
     *
     * @param buffer буфер для работы
     * @param sessionHandle дескриптор сессии
     * @param objectHandle дескриптор объекта
     */
    ObjectAttributes(final ByteBuffer buffer, final long sessionHandle, final long objectHandle) {
        // The work buffer is passed unchanged to every adapter call; this class never reads or
        // writes it itself.
        this.buffer = buffer;
        this.sessionHandle = sessionHandle;
        this.objectHandle = objectHandle;
    }

    /** {@inheritDoc} */
    @Override
    public final long getHandle() {
        return this.objectHandle;
    }


    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public final <T extends WritableAttribute> T getAttribute(final Class<T> attributeClass) {
        // The class must carry AttributeCode, whose code is the attribute type sent to the native
        // side; without the annotation getAnnotation returns null and this line throws
        // NullPointerException.
        int id = attributeClass.getAnnotation(AttributeCode.class).code();
        T attribute = null;

        // определяем размер данных аттрибута
        int valueSize;
        NativeBuffer infoBuffer = NativeBuffer.create(CkDataType.CK_ATTRIBUTE);
        try {
            // A zero pointer with zero length asks the size query to report only the value length.
            infoBuffer.writeCompound(CkDataType.CK_ATTRIBUTE, id, 0, 0);
            this.adapter.loadAttributesSizes(buffer, sessionHandle, objectHandle, infoBuffer.getBuffer(), 1);
            // Rewinds to read the structure back in written order; the type and pointer reads only
            // step past those fields to reach the length.
            infoBuffer.rewind();
            infoBuffer.readValue(CkDataType.CK_ATTRIBUTE_TYPE);
            infoBuffer.readValue(CkDataType.CK_VOID_PTR);
            valueSize = (int) infoBuffer.readValue(CkDataType.CK_ULONG);
        } catch (AttributeTypeInvalidException e) {
            return null;
        } finally {
            infoBuffer.free();
        }
        // A zero length also yields null, so an empty value looks the same as a missing one.
        if (valueSize == 0) {
            return null;
        }

        // вычитываем данные аттрибута
        NativeBuffer dataBuffer = new NativeBuffer.Builder().addPadding(valueSize).build();
        infoBuffer = NativeBuffer.create(CkDataType.CK_ATTRIBUTE);
        try {
            infoBuffer.writeValue(CkDataType.CK_ATTRIBUTE_TYPE, id).writeBuffer(dataBuffer)
                      .writeValue(CkDataType.CK_ULONG, valueSize);
            this.adapter.loadAttributes(buffer, sessionHandle, objectHandle, infoBuffer.getBuffer(), 1);
            try {
                // Enum classes are built through a static read(NativeBuffer, int) method and all
                // other classes through a (NativeBuffer, int) constructor; both receive the filled
                // buffer and its length.
                if (attributeClass.isEnum()) {
                    Method method = readMethodCache.get(attributeClass);
                    if (method == null) {
                        method = attributeClass.getDeclaredMethod("read", NativeBuffer.class, int.class);
                    }
                    attribute = (T) method.invoke(null, dataBuffer, valueSize);
                } else {
                    Constructor constructor = constructorCache.get(attributeClass);
                    if (constructor == null) {
                        constructor = attributeClass.getDeclaredConstructor(NativeBuffer.class, int.class);
                    }
                    attribute = (T) constructor.newInstance(dataBuffer, valueSize);
                }
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | InstantiationException e) {
                throw new AttributeTypeInvalidException("Cannot create attribute for class " + attributeClass, e);
            }
        } finally {
            infoBuffer.free();
        }

        return attribute;
    }

    /** {@inheritDoc} */
    @Override
    public final void setAttribute(final WritableAttribute attribute) {
        // A single attribute becomes a one-element template, so the count passed to the adapter is
        // 1.
        final List<WritableAttribute> attrs = Arrays.asList(attribute);
        final ObjectTemplate template = new ObjectTemplate(attrs);
        try {
            adapter.saveAttributes(buffer, sessionHandle, objectHandle, template.getBuffer(), attrs.size());
        } finally {
            // Released in finally so the template is freed even when the native save throws.
            template.release();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void removeAttribute(Class<? extends WritableAttribute> attributeClass) {
        throw new UnsupportedOperationException();
    }

}
