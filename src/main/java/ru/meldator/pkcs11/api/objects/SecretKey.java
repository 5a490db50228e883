/*
 * Secret-key view over the shared attribute store: encrypt, decrypt, sign and verify flags and the
 * GOST 28147 parameter set, each read as false or null when absent and written as a new attribute.
 * Unlike the asymmetric keys it keeps no cached key type, and it can drop the object-class
 * attribute that the no-argument PKCS11Object constructor sets.
 */
package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.api.objects.attributes.DecryptAttribute;
import ru.meldator.pkcs11.api.objects.attributes.EncryptAttribute;
import ru.meldator.pkcs11.api.objects.attributes.Gost28147ParamsAttribute;
import ru.meldator.pkcs11.api.objects.attributes.ObjectClassAttribute;
import ru.meldator.pkcs11.api.objects.attributes.SignAttribute;
import ru.meldator.pkcs11.api.objects.attributes.VerifyAttribute;

/**
 * Secret symmetric key
 */
@ExcludeObfuscation
public final class SecretKey extends Key {

    /**
     * This constructor created new empty object.
     */
    public SecretKey() {
        super();
    }

    /**
     * This constructor created OBJECT using attribute holder
     */
    SecretKey(AttributeHolder attributeHolder) {
        super(attributeHolder);
    }

    public final ObjectIdentifier getGost28147ParamSet() {
        Gost28147ParamsAttribute attribute = getAttribute(Gost28147ParamsAttribute.class);
        return attribute != null ? attribute.getValue() : null;
    }

    public final void setGost28147ParamSet(ObjectIdentifier paramSet) {
        // A null parameter set is still stored as an attribute rather than removed.
        setAttribute(new Gost28147ParamsAttribute(paramSet));
    }

    public final boolean isEncryptFlag() {
        EncryptAttribute attribute = getAttribute(EncryptAttribute.class);
        // Absent flags read as false, so an unset flag and an explicit false look the same.
        return attribute != null ? attribute.getValue() : false;
    }
    public final void setEncryptFlag(boolean encrypt) {
        setAttribute(new EncryptAttribute(encrypt));
    }

    public final boolean isDecryptFlag() {
        DecryptAttribute attribute = getAttribute(DecryptAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }
    public final void setDecryptFlag(boolean decrypt) {
        setAttribute(new DecryptAttribute(decrypt));
    }

    public final boolean isSignMessages() {
        SignAttribute attribute = getAttribute(SignAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setSignMessages(boolean sign) {
        setAttribute(new SignAttribute(sign));
    }

    public final boolean isVerifySignature() {
        VerifyAttribute attribute = getAttribute(VerifyAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setVerifySignature(boolean verify) {
        setAttribute(new VerifyAttribute(verify));
    }

    public final void removeObjectClassAttribute(){
        // After this a template from this key carries no object-class attribute, so when the key
        // is used as a search prototype the search no longer filters by object class.
        removeAttribute(ObjectClassAttribute.class);
    }
}
