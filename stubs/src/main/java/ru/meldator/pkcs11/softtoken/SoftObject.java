/*
 * Part of the software token that stands in for the PKCS#11 device (see Cryptoki): one object,
 * its attributes kept as the raw bytes the templates carried.
 */
package ru.meldator.pkcs11.softtoken;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes are compared byte for byte, and a CK_BBOOL reads as true when its first byte is
 * nonzero; a missing or empty value reads false.
 */
final class SoftObject implements Serializable {

    private static final long serialVersionUID = 1L;

    static final long CKA_CLASS = 0x0;
    static final long CKA_TOKEN = 0x1;
    static final long CKA_PRIVATE = 0x2;
    static final long CKA_VALUE = 0x11;
    static final long CKA_KEY_TYPE = 0x100;
    static final long CKA_LOCAL = 0x163;
    static final long CKA_KEY_GEN_MECHANISM = 0x166;
    static final long CKA_GOSTR3410_PARAMS = 0x250;
    static final long CKA_GOST28147_PARAMS = 0x252;

    static final long CKO_PUBLIC_KEY = 2;
    static final long CKO_PRIVATE_KEY = 3;
    static final long CKO_SECRET_KEY = 4;

    static final byte[] TRUE = {1};

    final long handle;
    final Map<Long, byte[]> attributes;

    SoftObject(long handle, Map<Long, byte[]> attributes) {
        this.handle = handle;
        this.attributes = new LinkedHashMap<>(attributes);
    }

    byte[] get(long type) {
        return attributes.get(type);
    }

    boolean flag(long type) {
        byte[] value = attributes.get(type);
        return value != null && value.length > 0 && value[0] != 0;
    }

    boolean isToken() {
        return flag(CKA_TOKEN);
    }

    boolean isPrivate() {
        return flag(CKA_PRIVATE);
    }

    boolean matches(Map<Long, byte[]> template) {
        for (Map.Entry<Long, byte[]> entry : template.entrySet()) {
            if (!Arrays.equals(entry.getValue(), attributes.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
