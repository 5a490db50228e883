/*
 * Part of the software token that stands in for the PKCS#11 device (see Cryptoki): the token in a
 * slot, with its PINs and token objects (what is saved under setPath) and, not saved, its open
 * sessions and the token-wide login.
 */
package ru.meldator.pkcs11.softtoken;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SoftToken implements Serializable {

    private static final long serialVersionUID = 1L;

    static final int NOBODY = -1;
    static final int SO = 0;
    static final int USER = 1;

    String label;
    final String serialNumber;
    byte[] soPin;
    byte[] userPin;
    final Map<Long, SoftObject> objects = new LinkedHashMap<>();
    transient List<SoftSession> sessions;
    transient int loggedIn;

    SoftToken(String label) {
        this.label = label;
        this.serialNumber = String.format("%016X", new SecureRandom().nextLong());
        afterLoad();
    }

    final void afterLoad() {
        sessions = new ArrayList<>();
        loggedIn = NOBODY;
    }

    private Object readResolve() {
        afterLoad();
        return this;
    }
}
