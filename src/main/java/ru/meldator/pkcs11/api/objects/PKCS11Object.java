/*
 * Base for PKCS#11 objects that reads and writes typed attributes through an AttributeHolder: the
 * public constructor gives a map-backed local object whose attributes can become an
 * ObjectTemplate, while the protected one wraps a holder supplied by the factory, such as an
 * ObjectAttributes tied to a token object. Subclass getters and setters go through getAttribute,
 * setAttribute and removeAttribute, so the same code serves both kinds. Absent attributes read
 * back as null or false.
 */
package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.objects.attributes.IdAttribute;
import ru.meldator.pkcs11.api.objects.attributes.LabelAttribute;
import ru.meldator.pkcs11.api.objects.attributes.ObjectClassAttribute;
import ru.meldator.pkcs11.api.objects.attributes.TokenAttribute;
import ru.meldator.pkcs11.api.objects.attributes.ValueAttribute;
import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Basic class for all PKCS#11 objects.
 * Some of the attributes can be null or not set!
 */

@ExcludeObfuscation
public class PKCS11Object {
    private AttributeHolder attributeHolder;

    /**
     * This classs constructor intend to create new temporary objects for manual insertion into the token.
     */
    public PKCS11Object() {
        attributeHolder = new HashAttributeHolder();

        Class<? extends PKCS11Object> cls = this.getClass();
        // The object-class attribute is set only for subclasses, looked up from the runtime class;
        // a plain PKCS11Object gets none.
        if (cls != PKCS11Object.class) {
            setAttribute(ObjectClassAttribute.findByClass(getClass()));
        }
    }

    /**
     * This constructor created OBJECT instance and insert it to inner storage.
     * Used by Factory methods not uset explicit.
     */
    protected PKCS11Object(AttributeHolder attributeHolder) {
        this.attributeHolder = attributeHolder;
    }

    /**
     * Object come from PKCS#11
     */
    public final boolean isRemote() {
        // True only when the holder is an ObjectAttributes, the kind created from a token handle.
        return attributeHolder instanceof ObjectAttributes;
    }

    protected <T extends WritableAttribute> T getAttribute(Class<T> attributeClass) {
        return attributeHolder.getAttribute(attributeClass);
    }

    protected void setAttribute(WritableAttribute attribute) {
        attributeHolder.setAttribute(attribute);
    }

    protected <T extends WritableAttribute> void removeAttribute(Class<T> attributeClass) {
        attributeHolder.removeAttribute(attributeClass);
    }

    public long getObjectHandle() {
        // Zero for local objects, since HashAttributeHolder reports no handle.
        return attributeHolder.getHandle();
    }

    public final byte[] getId() {
        IdAttribute attr = getAttribute(IdAttribute.class);
        return attr != null ? attr.getValue() : null;
    }

    public final void setId(final byte[] id) {
        // A null id removes the attribute instead of storing one.
        if (id != null) {
            setAttribute(new IdAttribute(id));
        } else {
            removeAttribute(IdAttribute.class);
        }
    }

    public final String getLabel() {
        LabelAttribute attr = getAttribute(LabelAttribute.class);
        return attr != null ? attr.getValue() : null;
    }

    public final void setLabel(final String label) {
        setAttribute(new LabelAttribute(label));
    }

    public final boolean isInsideToken() {
        TokenAttribute attribute = getAttribute(TokenAttribute.class);
        // A missing token attribute reads as false.
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setInsideToken(final boolean isInsideToken) {
        setAttribute(new TokenAttribute(isInsideToken));
    }

    public byte[] getValue() {
        ValueAttribute attr = getAttribute(ValueAttribute.class);
        return (attr != null) ? attr.getValue() : null;
    }

    public void setValue(final byte[] value) {
        setAttribute(new ValueAttribute(value));
    }


    public ObjectTemplate getTemplate() {
        // Only local objects yield a template; an object read from a token returns null here.
        if(attributeHolder instanceof  HashAttributeHolder) {
            return new ObjectTemplate(((HashAttributeHolder) attributeHolder).getAttributeList());
        }
        return null;
    }

}
