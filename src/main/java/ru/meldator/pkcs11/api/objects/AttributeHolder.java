package ru.meldator.pkcs11.api.objects;

import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Type for internal attribute storage. Can be an ordinary map or backed by a native object.
 */
interface AttributeHolder {
    /**
     * Zero for holders not bound to a token object.
     */
    long getHandle();

    <T extends WritableAttribute> T getAttribute(Class<T> attributeClass);

    void setAttribute(WritableAttribute attribute);

    void removeAttribute(Class<? extends WritableAttribute> attributeClass);
}
