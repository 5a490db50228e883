/* Stand-in for the maker's crypto library: an elliptic curve parameter set of GOST R 34.10. */
package ru.meldator.crypto.gost3410;

import ru.meldator.crypto.ViPNetParamSet;

public interface GostR3410ECParamSet extends ViPNetParamSet {
}
