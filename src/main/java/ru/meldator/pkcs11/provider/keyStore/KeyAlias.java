/*
 * Turns a key alias string, or raw id bytes, into an id and a label used to match keys. A plain
 * alias supplies both its ASCII bytes as id and itself as label, while the "id[...]" and
 * "label[...]" forms fill only one field.
 */
package ru.meldator.pkcs11.provider.keyStore;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Hex;

@ExcludeObfuscation
public class KeyAlias {

    private byte[] id;
    private String label;
    private final String alias;

    public KeyAlias(final String alias) {
        this.alias = alias;
        // The prefix and the last character are cut off, so "label[key1]" gives the label "key1".
        if (alias.startsWith("id[")) {
            this.id = Hex.decode(alias.substring(3, alias.length() - 1));
        } else if (alias.startsWith("label[")) {
            this.label = alias.substring(6, alias.length() - 1);
        } else {
            // Filling both fields lets a plain alias match either an id-only or a label-only
            // alias.
            try {
                this.id = alias.getBytes("ascii");
                this.label = alias;
            } catch (final UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public KeyAlias(final byte[] id) {
        this.id = id;

        // An empty id counts as printable and gives an empty alias.
        if (isPrintable(this.id)) {
            try {
                this.alias = new String(this.id, "ascii");
            } catch (final UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            // The string constructor decodes this "id[...]" form back into the same id.
            this.alias = "id[" + Hex.encode(this.id) + "]";
        }
    }

    public byte[] getId() {
        return this.id;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getLabel() {
        return this.label;
    }

    public void setId(final byte[] id) {
        this.id = id;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    @Override
    public int hashCode() {
        // Equal aliases may share only an id or only a label, so every alias hashes alike.
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof KeyAlias) {
            KeyAlias other = (KeyAlias) obj;
            // When both sides have ids they alone decide, and the labels are never compared.
            if (Objects.nonNull(this.id) && Objects.nonNull(other.id)) {
                return MessageDigest.isEqual(this.id, other.id);
            }

            if (Objects.nonNull(this.label) && Objects.nonNull(other.label)) {
                return this.label.equals(other.label);
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return this.alias;
    }

    private static boolean isPrintable(final byte[] data) {
        for (byte b : data) {
            if (!isPrintable(b)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isPrintable(final byte b) {
        char ch = (char) b;

        // The letter check sees the byte as a signed code point, so bytes 0x80 and above are never
        // letters.
        return Character.isLetter(b) || Character.isDigit(ch) || ch == ' ';
    }
}
