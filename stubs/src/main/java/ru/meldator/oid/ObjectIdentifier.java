/* Stand-in for the maker's OID library: an object identifier in dotted form. */
package ru.meldator.oid;

public final class ObjectIdentifier {

    private final String value;

    public ObjectIdentifier(String value) {
        this.value = new org.bouncycastle.asn1.ASN1ObjectIdentifier(value).getId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && value.equals(((ObjectIdentifier) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
