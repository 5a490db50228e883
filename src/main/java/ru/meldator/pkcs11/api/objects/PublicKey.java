/*
 * Public-key view over the shared attribute store: usage flags, modulus size and public exponent,
 * GOST R 34.10 and 34.11 parameter sets, and a key type resolved once and cached. Getters return
 * false or null when an attribute is absent; the two GOST setters remove their attribute when
 * given null, while the others always store a new one.
 */
package ru.meldator.pkcs11.api.objects;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.api.objects.attributes.EncryptAttribute;
import ru.meldator.pkcs11.api.objects.attributes.GostR3410ParamsAttribute;
import ru.meldator.pkcs11.api.objects.attributes.GostR3411ParamsAttribute;
import ru.meldator.pkcs11.api.objects.attributes.ModulusBitsAttribute;
import ru.meldator.pkcs11.api.objects.attributes.PrivateAttribute;
import ru.meldator.pkcs11.api.objects.attributes.PublicExponentAttribute;
import ru.meldator.pkcs11.api.objects.attributes.TokenAttribute;
import ru.meldator.pkcs11.api.objects.attributes.VerifyAttribute;
import ru.meldator.pkcs11.api.objects.attributes.WrapKeyAttribute;
import ru.meldator.pkcs11.ServiceFactory.ServiceBuilder;

/**
 * Public asymmetric key
 */
@ExcludeObfuscation
public final class PublicKey extends Key {
    /**
     * Cached result of getKeyType, filled on first call and never cleared.
     */
    private KeyType keyType;

    /**
     * This constructor created new empty object.
     */
    public PublicKey() {
        super();
    }

    /**
     * This constructor created OBJECT using attribute holder
     */
    PublicKey(AttributeHolder attributeHolder) { super(attributeHolder);
    }

    @Override
    public final KeyType getKeyType() {
        if (keyType != null) {
            return keyType;
        }

        KeyType kt = getAttribute(KeyType.class);
        ObjectIdentifier gostParamSetHint = getGost3411ParamSet();
        // Resolved from the key-type attribute with the GOST R 34.11 parameter set as a hint; a
        // key whose hash parameter set changes after the first call still reports the first
        // result.
        keyType = ServiceBuilder.resolveKeyType(kt, gostParamSetHint);

        return keyType;
    }

    @Override
    public final boolean isPrivate() {
        PrivateAttribute attribute = getAttribute(PrivateAttribute.class);
        // A missing attribute reads as false.
        return attribute != null ? attribute.getValue() : false;
    }

    @Override
    public final void setPrivate(boolean value) {
        setAttribute(new PrivateAttribute(value));
    }

    public final boolean isToken() {
        TokenAttribute attribute = getAttribute(TokenAttribute.class);
        // Same attribute as isInsideToken in the base class.
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setToken(boolean value) {
        setAttribute(new TokenAttribute(value));
    }

    public final boolean isEncryptMessages() {
        EncryptAttribute attribute = getAttribute(EncryptAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    /**
     * Writes the attribute that isEncryptMessages reads.
     */
    public final void setEncryptKeys(boolean encrypt) {
        setAttribute(new EncryptAttribute(encrypt));
    }

    public final boolean isVerifySignature() {
        VerifyAttribute attribute = getAttribute(VerifyAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setVerifySignature(boolean verify) {
        setAttribute(new VerifyAttribute(verify));
    }

    public final boolean isWrapKeys() {
        WrapKeyAttribute attribute = getAttribute(WrapKeyAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setWrapKeys(boolean wrap) {
        setAttribute(new WrapKeyAttribute(wrap));
    }

    public final Integer getModulusSize() {
        ModulusBitsAttribute attribute = getAttribute(ModulusBitsAttribute.class);
        // The value is cast to int and boxed, giving null rather than 0 when the attribute is
        // missing.
        return attribute != null ? (int) attribute.getValue() : null;
    }

    public final void setModulusSize(final int modulusSize) {
        setAttribute(new ModulusBitsAttribute(modulusSize));
    }

    public final BigInteger getPublicExponent() {
        PublicExponentAttribute attribute = getAttribute(PublicExponentAttribute.class);
        return attribute != null ? attribute.getValue() : null;
    }

    public final void setPublicExponent(final BigInteger publicExponent, final int size) {
        // The size argument goes to the attribute together with the value; getPublicExponent
        // returns only the value.
        setAttribute(new PublicExponentAttribute(publicExponent, size));
    }

    public final ObjectIdentifier getGost3410ParamSet() {
        GostR3410ParamsAttribute attribute = getAttribute(GostR3410ParamsAttribute.class);
        return attribute != null ? attribute.getValue() : null;
    }

    public final void setGost3410ParamSet(final ObjectIdentifier value) {
        // Null removes the attribute, so a template built afterwards leaves it out.
        if (value != null) {
            setAttribute(new GostR3410ParamsAttribute(value));
        } else {
            removeAttribute(GostR3410ParamsAttribute.class);
        }
    }

    public final ObjectIdentifier getGost3411ParamSet() {
        GostR3411ParamsAttribute attribute = getAttribute(GostR3411ParamsAttribute.class);
        return attribute != null ? attribute.getValue() : null;
    }

    public final void setGost3411ParamSet(ObjectIdentifier paramSet) {
        // Same removal on null; this also clears the hint getKeyType uses if the type is not yet
        // cached.
        if (paramSet != null) {
            setAttribute(new GostR3411ParamsAttribute(paramSet));
        } else {
            removeAttribute(GostR3411ParamsAttribute.class);
        }
    }

}
