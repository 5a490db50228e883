/*
 * Checks that CkDataType.computeSize builds each structure's byte size from three base sizes set
 * through overrideBaseSizes.
 */
package ru.meldator.pkcs11.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CkDataTypeTest {

    @AfterEach
    void restoreSizesOfThisMachine() {
        // overrideBaseSizes changes global state that later tests see, so every test ends by
        // restoring 1, 8, 8.
        CkDataType.overrideBaseSizes(1, 8, 8);
    }

    @Test
    void structureSizesFollowTheBaseSizes() {
        CkDataType.overrideBaseSizes(1, 4, 4);
        // Both totals double from 12 to 24 when the last two base sizes go from 4 to 8, so these
        // structures are made only of members of those sizes.
        assertEquals(12, CkDataType.CK_MECHANISM_INFO.computeSize());
        assertEquals(12, CkDataType.CK_ATTRIBUTE.computeSize());

        CkDataType.overrideBaseSizes(1, 8, 8);
        assertEquals(24, CkDataType.CK_MECHANISM_INFO.computeSize());
        assertEquals(24, CkDataType.CK_ATTRIBUTE.computeSize());
        assertEquals(40, CkDataType.CK_GOSTR3410_DERIVE_PARAMS.computeSize());
        assertEquals(2 + 32 + 8 + 32 + 2, CkDataType.CK_INFO.computeSize());
        assertEquals(32 + 32 + 16 + 16 + 11 * 8 + 2 + 2 + 16, CkDataType.CK_TOKEN_INFO.computeSize());
        assertEquals(8, CkDataType.CK_DATE.computeSize());
    }
}
