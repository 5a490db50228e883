/*
 * Private-key view over the shared attribute store, with boolean usage flags, the GOST R 34.10 and
 * 34.11 parameter sets, and a key type resolved once and cached. Each getter returns false or null
 * when its attribute is absent, and each setter stores a fresh attribute through the holder.
 */
package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.api.objects.attributes.DecryptAttribute;
import ru.meldator.pkcs11.api.objects.attributes.GostR3410ParamsAttribute;
import ru.meldator.pkcs11.api.objects.attributes.GostR3411ParamsAttribute;
import ru.meldator.pkcs11.api.objects.attributes.PrivateAttribute;
import ru.meldator.pkcs11.api.objects.attributes.SignAttribute;
import ru.meldator.pkcs11.api.objects.attributes.TokenAttribute;
import ru.meldator.pkcs11.api.objects.attributes.UnwrapKeyAttribute;
import ru.meldator.pkcs11.ServiceFactory.ServiceBuilder;

/**
 * Private asymmetric key
 */
@ExcludeObfuscation
public final class PrivateKey extends Key {
    /**
     * Cache for getKeyType; once set it is returned without reading the attributes again, so later
     * changes to the key type or hash parameter set are not reflected.
     */
    private KeyType keyType;

    /**
     * This constructor created new empty object.
     */
    public PrivateKey() {
        super();
    }

    /**
     * This constructor created OBJECT using attribute holder
     */
    PrivateKey(AttributeHolder attributeHolder) {
        super(attributeHolder);
    }

    @Override
    public final boolean isPrivate() {
        PrivateAttribute attribute = getAttribute(PrivateAttribute.class);
        // An unset flag reads as false.
        return attribute != null ? attribute.getValue() : false;
    }

    @Override
    public final KeyType getKeyType() {
        if (keyType != null) {
            return keyType;
        }

        KeyType kt = getAttribute(KeyType.class);
        ObjectIdentifier gostParamSetHint = getGost3411ParamSet();
        // The key-type attribute and the GOST R 34.11 parameter set are handed together to
        // ServiceBuilder, which produces the value cached here.
        keyType = ServiceBuilder.resolveKeyType(kt, gostParamSetHint);

        return keyType;
    }

    @Override
    public final void setPrivate(boolean isPrivate) {
        setAttribute(new PrivateAttribute(isPrivate));
    }

    public final boolean isToken() {
        // Reads the same token attribute as isInsideToken in PKCS11Object.
        TokenAttribute attribute = getAttribute(TokenAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setToken(boolean value) {
        // Writes the same attribute as setInsideToken.
        setAttribute(new TokenAttribute(value));
    }

    public final boolean isDecryptMessages() {
        DecryptAttribute attribute = getAttribute(DecryptAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setDecryptMessages(boolean decrypt) {
        setAttribute(new DecryptAttribute(decrypt));
    }

    public final boolean isSignMessages() {
        SignAttribute attribute = getAttribute(SignAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setSignMessages(boolean sign) {
        setAttribute(new SignAttribute(sign));
    }

    public final boolean isUnwrapKeys() {
        UnwrapKeyAttribute attribute = getAttribute(UnwrapKeyAttribute.class);
        return attribute != null ? attribute.getValue() : false;
    }

    public final void setUnwrapKeys(boolean unwrap) {
        setAttribute(new UnwrapKeyAttribute(unwrap));
    }

    public final ObjectIdentifier getGost3410ParamSet() {
        GostR3410ParamsAttribute attribute = getAttribute(GostR3410ParamsAttribute.class);
        return attribute != null ? attribute.getValue() : null;
    }

    public final void setGost3410ParamSet(ObjectIdentifier paramSet) {
        // Stores an attribute even for null, unlike the PublicKey setter, which removes it.
        setAttribute(new GostR3410ParamsAttribute(paramSet));
    }

    public final ObjectIdentifier getGost3411ParamSet() {
        GostR3411ParamsAttribute attribute = getAttribute(GostR3411ParamsAttribute.class);
        return attribute != null ? attribute.getValue() : null;
    }

    public final void setGost3411ParamSet(ObjectIdentifier paramSet) {
        // Also changes the hint getKeyType uses, but only before the type is first cached.
        setAttribute(new GostR3411ParamsAttribute(paramSet));
    }
}
