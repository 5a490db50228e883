/* Stand-in for the maker's ASN.1 library: writes DER values to a stream. */
package ru.meldator.asn1;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import ru.meldator.oid.ObjectIdentifier;

public final class Asn1Writer implements Closeable {

    private final OutputStream output;

    public Asn1Writer(OutputStream output) {
        this.output = output;
    }

    public void writeObjectIdentifier(ObjectIdentifier value) throws IOException {
        output.write(Asn1.encode(value));
    }

    @Override
    public void close() throws IOException {
        output.close();
    }
}
