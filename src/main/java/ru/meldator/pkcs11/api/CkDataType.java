/*
 * Describes native data types as an enum whose constants either carry a fixed byte size or list
 * member types in struct order, and computes each type's byte size by summing its members. Each
 * constant caches its size; overrideBaseSizes clears every cache and sets the base sizes, and
 * computeSize then rebuilds derived sizes lazily from them.
 */
package ru.meldator.pkcs11.api;

public enum CkDataType {

    /**
     * A constant built from one member, such as CK_CHAR(CK_BYTE), takes its size from that member;
     * two or more members are summed in order.
     */
    CK_BYTE(1),
    CK_CHAR(CK_BYTE),
    CK_UTF8CHAR(CK_BYTE),
    CK_BBOOL(CK_BYTE),
    CK_ULONG(4),
    CK_LONG(4),
    CK_FLAGS(CK_ULONG),
    CK_PTR(4),
    CK_BYTE_PTR(CK_PTR),
    CK_CHAR_PTR(CK_PTR),
    CK_UTF8CHAR_PTR(CK_PTR),
    CK_ULONG_PTR(CK_PTR),
    CK_VOID_PTR(CK_PTR),
    CK_VOID_PTR_PTR(CK_PTR),
    CK_VERSION(CK_BYTE, CK_BYTE),
    CK_VERSION_PTR(CK_PTR),
    /**
     * With the default base sizes: 2 + 32 + 4 + 32 + 2 = 72 bytes, with no padding added between
     * members.
     */
    CK_INFO(CK_VERSION, CK_UTF8CHAR.repeat(32), CK_FLAGS, CK_UTF8CHAR.repeat(32), CK_VERSION),
    CK_INFO_PTR(CK_PTR),
    CK_SLOT_ID(CK_ULONG),
    CK_SLOT_ID_PTR(CK_PTR),
    CK_SLOT_INFO(CK_UTF8CHAR.repeat(64), CK_UTF8CHAR.repeat(32), CK_FLAGS, CK_VERSION, CK_VERSION),
    CK_SLOT_INFO_PTR(CK_PTR),
    CK_TOKEN_INFO(CK_UTF8CHAR.repeat(32), CK_UTF8CHAR.repeat(32), CK_UTF8CHAR.repeat(16), CK_UTF8CHAR.repeat(16),
            CK_FLAGS, CK_ULONG, CK_ULONG, CK_ULONG, CK_ULONG, CK_ULONG, CK_ULONG, CK_ULONG, CK_ULONG,
            CK_ULONG, CK_ULONG, CK_VERSION, CK_VERSION, CK_CHAR.repeat(16)),
    CK_TOKEN_INFO_PTR(CK_PTR),
    CK_SESSION_HANDLE(CK_ULONG),
    CK_SESSION_HANDLE_PTR(CK_PTR),
    CK_USER_TYPE(CK_ULONG),
    CK_STATE(CK_ULONG),
    CK_SESSION_INFO(CK_SLOT_ID, CK_STATE, CK_FLAGS, CK_ULONG),
    CK_SESSION_INFO_PTR(CK_PTR),
    CK_OBJECT_HANDLE(CK_ULONG),
    CK_OBJECT_HANDLE_PTR(CK_PTR),
    CK_OBJECT_CLASS(CK_ULONG),
    CK_HW_FEATURE_TYPE(CK_ULONG),
    CK_KEY_TYPE(CK_ULONG),
    CK_CERTIFICATE_TYPE(CK_ULONG),
    CK_ATTRIBUTE_TYPE(CK_ULONG),
    CK_ATTRIBUTE(CK_ATTRIBUTE_TYPE, CK_VOID_PTR, CK_ULONG),
    CK_ATTRIBUTE_PTR(CK_PTR),
    CK_DATE(CK_CHAR.repeat(4), CK_CHAR.repeat(2), CK_CHAR.repeat(2)),
    CK_MECHANISM_TYPE(CK_ULONG),
    CK_MECHANISM_TYPE_PTR(CK_PTR),
    CK_MECHANISM(CK_MECHANISM_TYPE, CK_VOID_PTR, CK_ULONG),
    CK_MECHANISM_INFO(CK_ULONG, CK_ULONG, CK_FLAGS),
    CK_MECHANISM_INFO_PTR(CK_PTR),
    CK_EC_KDF_TYPE(CK_ULONG),
    CK_GOSTR3410_DERIVE_PARAMS(CK_EC_KDF_TYPE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG);


    /**
     * Zero means not yet computed; composite sizes are filled in by computeSize and reset by
     * overrideBaseSizes.
     */
    private volatile int size;
    private Object[] members = new CkDataType[0];

    CkDataType(int size) {
        this.size = size;
    }

    CkDataType(Object... members) {
        this.members = members;
    }

    /**
     * Builds a fixed-length array member; computeSize multiplies element 0's size by the array
     * length.
     */
    private CkDataType[] repeat(int count) {
        CkDataType[] result = new CkDataType[count];
        for (int i = 0; i < count; i++) {
            result[i] = this;
        }
        return result;
    }

    /**
     * True only for two or more members, so single-member aliases and sized base types are not
     * composite.
     */
    final boolean isComposite() {
        return members.length > 1;
    }


    /**
     * The clone is shallow, so arrays built by repeat are shared with this constant.
     */
    public final Object[] copyMembers() {
        return members.clone();
    }


    // Size in bytes; composite sizes are computed from their members and cached
    public final int computeSize() {

        if (size != 0) {
            return size;
        }

        int result = 0;

        for (Object member : members) {
            if (member instanceof CkDataType[]) {
                CkDataType[] dataTypes = (CkDataType[]) member;
                result += dataTypes[0].computeSize() * dataTypes.length;
            } else if (member instanceof CkDataType) {
                result += ((CkDataType) member).computeSize();
            } else {
                throw new IllegalStateException("Unknown type:" + member);
            }
        }
        // Example with defaults: CK_TOKEN_INFO sums 96 + 4 + 40 + 4 + 16 = 160 bytes once, and
        // later calls return the cached value.
        return size = result;
    }


    // Clears all cached sizes and sets the sizes of the primitive base types
    public static void overrideBaseSizes(int byteSize, int ulongSize, int ptrSize) {

        for (CkDataType type : values()) {
            type.size = 0;
        }

        // CK_LONG takes the ulong size; overrideBaseSizes(1, 8, 8) makes CK_TOKEN_INFO 96 + 8 + 80
        // + 4 + 16 = 204 bytes.
        CK_BYTE.size = byteSize;
        CK_ULONG.size = ulongSize;
        CK_LONG.size = ulongSize;
        CK_PTR.size = ptrSize;

    }

}
