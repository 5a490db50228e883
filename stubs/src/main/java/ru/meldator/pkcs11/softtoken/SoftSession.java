/*
 * Part of the software token that stands in for the PKCS#11 device (see Cryptoki): an open
 * session, its session objects, its object search and its active operations.
 */
package ru.meldator.pkcs11.softtoken;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class SoftSession {

    final long handle;
    final long slotId;
    final SoftToken token;
    final boolean readWrite;
    final Map<Long, SoftObject> objects = new LinkedHashMap<>();
    Iterator<Long> search;
    org.bouncycastle.crypto.Digest digest;
    Mechanisms.Crypting cipher;
    Mechanisms.Signing signer;

    SoftSession(long handle, long slotId, SoftToken token, boolean readWrite) {
        this.handle = handle;
        this.slotId = slotId;
        this.token = token;
        this.readWrite = readWrite;
    }
}
