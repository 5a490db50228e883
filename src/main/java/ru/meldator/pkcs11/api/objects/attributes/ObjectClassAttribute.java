/*
 * Enum linking each object class code to the Java type that represents objects of that class. Each
 * constant is itself a writable attribute, written as one CK_OBJECT_CLASS value. findByClass maps
 * a Java type to its constant, and read maps a value from a buffer to its constant. Both scan
 * values() in declaration order and throw IllegalArgumentException when nothing matches.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.Certificate;
import ru.meldator.pkcs11.api.objects.Data;
import ru.meldator.pkcs11.api.objects.DomainParameters;
import ru.meldator.pkcs11.api.objects.HardwareFeature;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.PKCS11Object;
import ru.meldator.pkcs11.api.objects.PrivateKey;
import ru.meldator.pkcs11.api.objects.PublicKey;
import ru.meldator.pkcs11.api.objects.SecretKey;

import static ru.meldator.pkcs11.api.CkDataType.CK_OBJECT_CLASS;

/**
 * Class of a PKCS #11 object: maps a CKO_* value to the Java class that represents such objects.
 */
@AttributeCode(code = 0x00000000)
@ExcludeObfuscation
public enum ObjectClassAttribute implements WritableAttribute {
    DATA(0x00000000, Data.class),
    CERTIFICATE(0x00000001, Certificate.class),
    PUBLIC_KEY(0x00000002, PublicKey.class),
    PRIVATE_KEY(0x00000003, PrivateKey.class),
    SECRET_KEY(0x00000004, SecretKey.class),
    HW_FEATURE(0x00000005, HardwareFeature.class),
    DOMAIN_PARAMETERS(0x00000006, DomainParameters.class),
    MECHANISM(0x00000007, Mechanism.class);

    private final int ckoValue;

    private final Class<? extends PKCS11Object> objectClass;

    ObjectClassAttribute(final int ckoValue, final Class<? extends PKCS11Object> objectClass) {
        this.ckoValue = ckoValue;
        this.objectClass = objectClass;
    }

    public final Class<? extends PKCS11Object> getObjectClass() {
        return objectClass;
    }

    public static ObjectClassAttribute findByClass(final Class<? extends PKCS11Object> objectClass) {
        for (ObjectClassAttribute value : values()) {
            // Class objects are compared by identity, so only the exact listed class matches. A
            // subclass of PublicKey, for example, falls through to the exception.
            if (value.objectClass == objectClass) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown object class: " + objectClass);
    }

    public static ObjectClassAttribute read(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // One CK_OBJECT_CLASS value is read and narrowed to int; sizeOfValue is not used. A value
        // of 0x00000003 returns PRIVATE_KEY.
        final int ckoValue = (int) nativeBuffer.readValue(CK_OBJECT_CLASS);
        for (ObjectClassAttribute value : values()) {
            if (value.ckoValue == ckoValue) {
                return value;
            }
        }
        throw new IllegalArgumentException("Wrong ckoValue: " + ckoValue);
    }

    @Override
    public final void write(final NativeBuffer nativeBuffer) {
        nativeBuffer.writeValue(CK_OBJECT_CLASS, ckoValue);
    }

    @Override
    public final int getSizeOfValue() {
        // Equals the size of the single CK_OBJECT_CLASS value that write puts out.
        return CK_OBJECT_CLASS.computeSize();
    }
}
