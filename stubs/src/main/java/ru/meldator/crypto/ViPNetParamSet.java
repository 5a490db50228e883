/* Stand-in for the maker's crypto library: a named set of algorithm parameters. */
package ru.meldator.crypto;

import ru.meldator.oid.ObjectIdentifier;

public interface ViPNetParamSet {

    ObjectIdentifier getIdentifier();
}
