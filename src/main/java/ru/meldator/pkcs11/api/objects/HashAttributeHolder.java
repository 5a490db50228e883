/*
 * Keeps the attributes of a local object, one not yet on a token, in a map keyed by each
 * attribute's runtime class, so setting a second attribute of the same class replaces the first;
 * getAttributeList then hands the current set to the template builder.
 */
package ru.meldator.pkcs11.api.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Internal attribute storage - based on HashMap
 */
final class HashAttributeHolder implements AttributeHolder {
    private Map<Class<? extends WritableAttribute>, WritableAttribute> attributes;

    HashAttributeHolder() {
        attributes = new HashMap<Class<? extends WritableAttribute>, WritableAttribute>();
    }

    @Override
    public final long getHandle() {
        // A local object has no token handle, so zero is reported.
        return 0;
    }

    @Override
    public final <T extends WritableAttribute> T getAttribute(Class<T> attributeClass) {
        return (T) attributes.get(attributeClass);
    }

    @Override
    public final void setAttribute(WritableAttribute attribute) {
        // Keyed by getClass(), so a later lookup must use that exact class, not a supertype.
        attributes.put(attribute.getClass(), attribute);
    }

    @Override
    public final void removeAttribute(Class<? extends WritableAttribute> attributeClass) {
        attributes.remove(attributeClass);
    }

    /**
     * Simple returns list of attributes used to create Object Template
     */
    public final List<? extends WritableAttribute> getAttributeList() {
        ArrayList<WritableAttribute> list = new ArrayList<WritableAttribute>();
        // The copy is detached from the map; its order follows HashMap iteration, not insertion.
        list.addAll(attributes.values());
        return list;
    }

}
