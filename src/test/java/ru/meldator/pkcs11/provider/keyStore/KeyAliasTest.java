/*
 * Checks how KeyAlias parses the forms id[hex], label[text] and a bare name, and how it turns an
 * id back into alias text.
 */
package ru.meldator.pkcs11.provider.keyStore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class KeyAliasTest {

    @Test
    void aliasFormsGiveIdLabelOrBoth() {
        KeyAlias byId = new KeyAlias("id[0a1b]");
        assertArrayEquals(new byte[] {0x0a, 0x1b}, byId.getId());
        assertNull(byId.getLabel());

        KeyAlias byLabel = new KeyAlias("label[my key]");
        assertEquals("my key", byLabel.getLabel());
        assertNull(byLabel.getId());

        // A bare name sets both fields: its ASCII bytes become the id and the name becomes the
        // label.
        KeyAlias plain = new KeyAlias("key1");
        assertArrayEquals("key1".getBytes(StandardCharsets.US_ASCII), plain.getId());
        assertEquals("key1", plain.getLabel());
    }

    @Test
    void idsDecideEqualityAndNonPrintableIdsUseHex() {
        // Equality follows the id: "key1" equals the id bytes k,e,y,1, while "label[a]" has no id
        // and so differs from id 0x61.
        assertEquals(new KeyAlias("key1"), new KeyAlias(new byte[] {'k', 'e', 'y', '1'}));
        assertNotEquals(new KeyAlias("label[a]"), new KeyAlias("id[61]"));
        // An id with non-printable bytes becomes id[hex]; printable ASCII, including the space, is
        // used as the alias directly.
        assertEquals("id[01ff]", new KeyAlias(new byte[] {1, (byte) 0xff}).getAlias());
        assertEquals("abc 1", new KeyAlias("abc 1".getBytes(StandardCharsets.US_ASCII)).getAlias());
    }
}
