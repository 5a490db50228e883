/* Stand-in for the maker's crypto library: an elliptic curve parameter set of GOST R 34.10. */
package ru.meldator.crypto.gost3410;

import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.oid.ObjectIdentifier;

public interface GostR3410ECParamSet extends ViPNetParamSet {

    /** The set among these with this identifier, or null when there is none. */
    static <T extends GostR3410ECParamSet> T find(T[] paramSets, ObjectIdentifier identifier) {
        for (T paramSet : paramSets) {
            if (paramSet.getIdentifier().equals(identifier)) {
                return paramSet;
            }
        }
        return null;
    }
}
